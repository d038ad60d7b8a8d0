/*
 * Builds the «Отчёты» screen as a column: a title bar with a back button, then a two-tab picker,
 * then either the day summary or the schedule settings in the remaining height. ReportsScreen owns
 * the selected tab as an ordinal. It passes the resolved section down to the picker and receives
 * picks back through a callback. Each tab animates its fill and text colour between the selected
 * and unselected states. Both embedded screens are drawn with their own top bars off, so only this
 * screen's header shows, and both get the same onBack.
 */
package com.fentatro.app.ui.brief

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.settings.BriefSettingsScreen
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.ambientPageBackground
import com.fentatro.app.ui.theme.confidentPress
import com.fentatro.app.ui.theme.motionDurationMillis

/** Единая вкладка «Отчёты»: сводка дня и расписание собраны под одним канонным header/back. */
@Composable
fun ReportsScreen(
    onBack: () -> Unit,
    initialSection: ReportsSection = ReportsSection.TODAY,
    onSendRequest: (String) -> Unit = {},
) {
    // Keyed on initialSection, so a new section from the caller resets the tab while a user's pick
    // survives recreation. The ordinal is stored because an Int saves without a custom Saver.
    var selected by rememberSaveable(initialSection) { mutableIntStateOf(initialSection.ordinal) }
    // The stored ordinal is clamped before indexing, so an out-of-range restored value cannot
    // throw. With two entries, a saved 5 becomes index 1, which is SCHEDULE.
    val currentSection = ReportsSection.entries[selected.coerceIn(ReportsSection.entries.indices)]

    Column(
        modifier = Modifier
            .fillMaxSize()
            .ambientPageBackground(AmbientPageRole.Settings)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        ReportsTopBar(onBack = onBack)
        ReportsSectionPicker(
            selected = currentSection,
            onSelected = { selected = it.ordinal },
        )
        // The weight gives the section content all the height left after the top bar and the
        // picker.
        Box(Modifier.weight(1f)) {
            when (currentSection) {
                // Card taps leave this screen through onSendRequest, which defaults to doing
                // nothing.
                ReportsSection.TODAY -> BriefScreen(
                    onBack = onBack,
                    onCardClick = onSendRequest,
                    showTopBar = false,
                )
                // The schedule tab reuses the settings screen as is, with its own header hidden.
                ReportsSection.SCHEDULE -> BriefSettingsScreen(
                    onBack = onBack,
                    showTopBar = false,
                )
            }
        }
    }
}

@Composable
private fun ReportsTopBar(onBack: () -> Unit) {
    val colors = LocalErmColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back button shares the same onBack that is also passed into the embedded screens.
        CanonicalBackButton(onClick = onBack)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Заголовок экрана: семантика heading для TalkBack.
            Text(
                "Отчёты",
                fontSize = 24.sp, fontWeight = FontWeight.Bold, color = colors.ink, lineHeight = 29.sp,
                modifier = Modifier.semantics { heading() },
            )
            // The subtitle names both tabs and does not change with the current selection.
            Text("Сегодня и расписание", fontSize = 12.sp, color = colors.inkMute, lineHeight = 16.sp)
        }
    }
}

@Composable
private fun ReportsSectionPicker(
    selected: ReportsSection,
    onSelected: (ReportsSection) -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    // The order matters here: the translucent chip fill is painted in the rounded shape, then the
    // content is clipped, then the 3dp inner padding insets the tabs. This makes the tabs sit
    // inside a visible track. selectableGroup groups the tabs as one set of choices for
    // accessibility services.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(colors.chip.copy(alpha = 0.72f), shape)
            .clip(shape)
            .padding(3.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every section gets one tab of equal width. Exactly one tab is marked selected, found by
        // comparing it with the resolved section.
        ReportsSection.entries.forEach { section ->
            ReportsSectionTab(
                section = section,
                selected = selected == section,
                onClick = { onSelected(section) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ReportsSectionTab(
    section: ReportsSection,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // A single interaction source is shared by confidentPress and selectable, so the press scale
    // and the indication react to the same touch.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(15.dp)
    // One tween drives both colour animations so they finish together. The 180 ms base is passed
    // through motionDurationMillis with the reduce-animations flag.
    val colorSpec = tween<Color>(
        durationMillis = motionDurationMillis(reduceAnimations, 180),
        easing = FentatroMotion.StandardEasing,
    )
    // An unselected tab is transparent, so the chip-coloured track shows through. The selected tab
    // is filled with the paper colour.
    val background by animateColorAsState(
        targetValue = if (selected) colors.paper else Color.Transparent,
        animationSpec = colorSpec,
        label = "report-section-background",
    )
    val content by animateColorAsState(
        targetValue = if (selected) colors.accentForeground else colors.inkMute,
        animationSpec = colorSpec,
        label = "report-section-content",
    )
    // The 44dp minimum height keeps the touch target tall even when the text is short.
    // confidentPress comes before background and clip in the chain, so it wraps the whole filled
    // shape.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .confidentPress(interactionSource = interactionSource, pressedScale = 0.985f)
            .background(background, shape)
            .clip(shape)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab,
                interactionSource = interactionSource,
                indication = LocalIndication.current,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label checks only for TODAY, so any other section reads «Расписание». The selected
        // tab's text also switches from SemiBold to Bold.
        Text(
            text = if (section == ReportsSection.TODAY) "Сегодня" else "Расписание",
            color = content,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
    }
}
