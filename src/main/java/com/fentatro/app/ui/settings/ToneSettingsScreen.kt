/*
 * Shows the tone settings screen, where one of three fixed tone presets or a custom style is
 * picked. The screen reads the view model's state with lifecycle awareness and keeps a saveable
 * preset index. It tells the model once that the screen is visible. It then draws
 * ToneSettingsColumnContent inside a full-screen, inset-padded box, with the density reduced to
 * 90%.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground

// The whole screen is drawn with its density scaled by this factor.
const val ToneSettingsScreenScale = 0.9f

/**
 * The three fixed presets, each pairing a profile constant with an icon, a title and a
 * description.
 */
internal val TonePresetOptions = listOf(
    TonePresetOption(
        ToneProfileFriend,
        FlowIconKind.HeartPulse,
        "Свой человек",
        "На «ты», тепло и без воды. Без навязчивого сленга.",
    ),
    TonePresetOption(
        ToneProfileHelpful,
        FlowIconKind.Chat,
        "Помощник",
        "Нейтрально и уважительно. Прямые предложения, без лишних эмодзи.",
    ),
    TonePresetOption(
        ToneProfileExpert,
        FlowIconKind.Computer,
        "Эксперт",
        "Точно и по делу. Сохраняет технические термины и детали.",
    ),
)

/**
 * The custom style is kept out of TonePresetOptions, so code that uses it can handle it apart from
 * the fixed presets.
 */
internal val CustomPreset = TonePresetOption(
    ToneProfileCustom,
    FlowIconKind.Palette,
    "Свой стиль",
    "Опишите, кем должен быть Ермолай и как ему отвечать.",
)

@Composable
fun ToneSettingsScreen(
    onBack: () -> Unit,
    model: ToneSettingsViewModel = hiltViewModel(),
) {
    // This passes the State object rather than its value, so reads happen inside the child
    // content.
    val uiState = model.state.collectAsStateWithLifecycle()
    val colors = LocalErmColors.current
    val baseDensity = LocalDensity.current
    // Keyed on density and fontScale, so a system change rebuilds it. For example, density 2.75
    // becomes 2.475, and dp and sp sizes both shrink to 90%.
    val scaledDensity = remember(baseDensity.density, baseDensity.fontScale) {
        Density(baseDensity.density * ToneSettingsScreenScale, baseDensity.fontScale)
    }
    // This survives configuration changes and process recreation, and starts on index 0.
    val presetIndex = rememberSaveable { androidx.compose.runtime.mutableIntStateOf(0) }

    // Keyed on the model, so this runs once per model instance while on screen, not on every
    // recomposition.
    LaunchedEffect(model) {
        model.onScreenVisible()
    }

    // Background and inset padding sit outside the density override, so system bars and the
    // keyboard are padded at full size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .ambientPageBackground(AmbientPageRole.Settings)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            ToneSettingsColumnContent(
                onBack = onBack,
                model = model,
                state = presetIndex,
                colors = colors,
                uiState = uiState,
            )
        }
    }
}
