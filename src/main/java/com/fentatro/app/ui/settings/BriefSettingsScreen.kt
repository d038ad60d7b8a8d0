/*
 * Renders the brief settings screen from the state of a BriefSettingsViewModel, plus the fixed
 * interest-axis and profession option lists that pair an id with a Russian label. The composable
 * collects the view model's state and picks one of three bodies: a loading card, a failure card
 * whose retry calls load, or the full settings sections. Each user action in those sections goes
 * straight back to a view model method, whose updated state then recomposes the screen.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.ActionStatePresentation
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.components.failedActionState
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground
import com.fentatro.app.ui.theme.scrollEdgeFade

import kotlin.collections.listOf

/**
 * One selectable interest axis: the id is the machine value and the label is the display text.
 */
internal data class InterestAxisOption(
    val id: String,
    val label: String,
)

/**
 * Seven axes in a fixed list order.
 */
internal val InterestAxisOptions = listOf(
    InterestAxisOption("industry", "Индустрия"),
    InterestAxisOption("profession", "Профессия"),
    InterestAxisOption("geo", "Гео-новости"),
    InterestAxisOption("finance", "Финансы и рынки"),
    InterestAxisOption("technology", "Технологии"),
    InterestAxisOption("education", "Образование"),
    InterestAxisOption("culture", "Культура"),
)

/**
 * One profession choice, shaped like InterestAxisOption but kept as a separate type.
 */
internal data class ProfessionOption(
    val id: String,
    val label: String,
)

/**
 * Three profession choices, with "base" first.
 */
internal val ProfessionOptions = listOf(
    ProfessionOption("base", "Базовый"),
    ProfessionOption("founder", "Фаундер"),
    ProfessionOption("marketer", "Маркетолог"),
)

/**
 * Brief settings screen. It shows loading, load failure, or the status row and rhythm card with an
 * inline save error, followed by the interests, template, themes, "regenerate now" and the undo of
 * the last tune.
 */
@Composable
fun BriefSettingsScreen(
    onBack: () -> Unit,
    showTopBar: Boolean = true,
    model: BriefSettingsViewModel = hiltViewModel(),
) {
    /**
     * Every new state value recomposes the screen, and collection pauses while the lifecycle is
     * below STARTED.
     */
    val state by model.state.collectAsStateWithLifecycle()
    val colors = LocalErmColors.current
    /**
     * The fade and the scroll modifier share this one state, so the edge fade follows the real
     * scroll position.
     */
    val scrollState = rememberScrollState()
    /**
     * Modifier order matters: the fade wraps the scrolling viewport, and the padding comes after
     * verticalScroll, so it scrolls with the content instead of staying fixed.
     */
    Column(
        Modifier
            .fillMaxSize()
            .then(
                if (showTopBar) {
                    // The ambient background and status-bar inset are applied only in standalone
                    // mode.
                    Modifier
                        .ambientPageBackground(AmbientPageRole.Settings)
                        .statusBarsPadding()
                } else {
                    // Without the top bar this adds nothing, so the column draws no background of
                    // its own and takes no status-bar inset.
                    Modifier
                },
            )
            .scrollEdgeFade(scrollState, colors.bg)
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header row, including the back action, exists only in standalone mode, so onBack is
        // never called when showTopBar is false.
        if (showTopBar) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CanonicalBackButton(onClick = onBack)
                FlowIconTile(
                    kind = FlowIconKind.Calendar,
                    size = 42.dp,
                    cornerRadius = 13.dp,
                    iconSize = 21.dp,
                )
                // Weight 1f gives the titles all the width left after the back button and the 42dp
                // tile.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Heading semantics let screen readers jump to this title.
                    Text(
                        "Расписание",
                        modifier = Modifier.semantics { heading() },
                        color = colors.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 27.sp,
                    )
                    Text(
                        "Утренний обзор и вечерние итоги",
                        color = colors.inkMute,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }

        when {
            // Branch order matters: while loading is true this card wins, even if settings from an
            // earlier load are still present.
            state.loading -> ActionStateCard(
                presentation = ActionStatePresentation(
                    kind = ActionStateKind.Loading,
                    title = "Загружаю расписание",
                    message = "Проверяю время утреннего и вечернего отчёта",
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            // Settings are missing and nothing is loading, so a load failure is shown. Its message
            // is state.error if present, otherwise a fixed fallback, and the retry button calls
            // load again.
            state.settings == null -> ActionStateCard(
                presentation = failedActionState(
                    message = state.error ?: "Не удалось загрузить настройки.",
                    errorTitle = "Расписание недоступно",
                ),
                modifier = Modifier.fillMaxWidth(),
                onPrimaryAction = model::load,
                primaryActionLabel = "Повторить",
            )
            else -> {
                // The branch above already handled null, but the compiler cannot smart-cast a
                // property read through the delegated state, so requireNotNull supplies the
                // non-null type.
                val settings = requireNotNull(state.settings)
                // The saving flag goes to the status row, so a save in progress can be shown
                // without replacing the content.
                ScheduleStatusRow(settings, state.saving)
                // The same error field appears here as a compact inline card above the sections,
                // so a failed save does not hide the settings.
                state.error?.let { message ->
                    ActionStateCard(
                        presentation = failedActionState(
                            message = message,
                            errorTitle = "Изменение не сохранилось",
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        compact = true,
                    )
                }
                ScheduleRhythmCard(settings, model::updateSettings)
                InterestSection(settings, model::toggleAxis)
                ProfessionSection(settings, model::setProfession)
                ThemesSection(settings.themes, model::addTheme, model::removeTheme)
                // Regeneration has its own flag and status text, separate from saving.
                RegenerateSection(state.regenerating, state.statusText, model::regenerateNow)
                // Undo appears only when a tune id exists. The lambda captures that id from this
                // composition, and a null summary shows as an empty string.
                state.lastTuneId?.let { tuneId ->
                    UndoSection(state.lastTuneSummary.orEmpty()) { model.undoTune(tuneId) }
                }
            }
        }
        // The bottom gap is 32dp in standalone mode and 20dp when embedded.
        Spacer(Modifier.height(if (showTopBar) 32.dp else 20.dp))
    }
}
