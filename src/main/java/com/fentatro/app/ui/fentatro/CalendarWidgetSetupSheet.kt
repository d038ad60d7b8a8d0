/*
 * Shows a bottom sheet that sets up a calendar dashboard widget in tabbed steps: connection
 * status, choice of calendars, and widget height and width. The main sheet composable keeps the
 * chosen tab, calendar selection, size and width in remembered local state. It passes the current
 * values and setter lambdas down to one step composable at a time. Calendar selection follows an
 * empty-set-means-all rule, which the pure helpers at the top enforce. Nothing leaves the sheet
 * until the save button calls onAdd with the current state.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth
import com.fentatro.app.data.prefs.normalizedCalendarWidgetSelection
import com.fentatro.app.domain.models.CalendarSource
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Starts a connected user on the widget tab and everyone else on the connection tab. The sheet
 * keys its remembered tab on connected, so a change in connection status resets the tab to this
 * value.
 */
internal fun initialCalendarWidgetSetupTab(connected: Boolean): CalendarWidgetSetupTab =
    if (connected) CalendarWidgetSetupTab.WIDGET else CalendarWidgetSetupTab.CONNECTION

// An empty selection means every calendar is shown.
internal fun isCalendarSourceSelected(selectedIds: Set<Long>, sourceId: Long): Boolean =
    selectedIds.isEmpty() || sourceId in selectedIds

/**
 * Flips one calendar in a selection that uses the empty-set-means-all rule and returns the new
 * set. An unknown id, or no available calendars, leaves the selection as it was. Example with
 * available {1,2,3}: selected {} toggling 2 expands to {1,2,3}, removes 2 and returns {1,3}.
 * Toggling 2 again gives {1,2,3}, which collapses back to {}. Selected {1} toggling 1 would be
 * empty, so {1} comes back unchanged.
 */
internal fun toggleCalendarWidgetSource(
    selectedIds: Set<Long>,
    sourceId: Long,
    availableIds: Set<Long>,
): Set<Long> {
    // Guards the expansion step, which would otherwise let an id outside availableIds into the
    // result.
    if (sourceId !in availableIds || availableIds.isEmpty()) return selectedIds
    // Empty means all, so the toggle starts from the full set. The intersect drops ids that are no
    // longer available; for example, selected {1,9} with available {1,2} becomes {1}.
    val current = if (selectedIds.isEmpty()) availableIds else selectedIds.intersect(availableIds)
    val next = if (sourceId in current) current - sourceId else current + sourceId
    // Refuses to deselect the last calendar and returns the caller's original set rather than the
    // cleaned one. An empty result would be read as all calendars, the opposite of what the tap
    // asked for.
    if (next.isEmpty()) return selectedIds
    // Comparing sizes is enough here. The guard ensures sourceId is in availableIds and current
    // was already cut down to it, so next is always a subset of availableIds.
    return if (next.size == availableIds.size) emptySet() else next
}

/**
 * Bottom sheet that edits a calendar widget's calendars, height and width, with a tab strip
 * switching between steps. Edits live only in local state, and dismissing the sheet drops them.
 * The button reports them through onAdd, and isEditing only changes its label. onManageConnection
 * is passed through untouched to the connection step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarWidgetSetupSheet(
    connected: Boolean,
    sources: List<CalendarSource>,
    selectedCalendarIds: Set<Long>,
    initialSize: AgentWidgetSize,
    initialWidth: AgentWidgetWidth,
    isEditing: Boolean,
    onDismiss: () -> Unit,
    onManageConnection: () -> Unit,
    onAdd: (Set<Long>, AgentWidgetSize, AgentWidgetWidth) -> Unit,
) {
    val colors = LocalErmColors.current
    // Keyed on connected, so a status change replaces any tab the user picked with the default for
    // the new status.
    var tab by remember(connected) { mutableStateOf(initialCalendarWidgetSetupTab(connected)) }
    // Keyed on both the incoming selection and the source list. A new source list from the caller
    // throws away unsaved toggles and restarts from the normalized incoming selection.
    var selectedIds by remember(selectedCalendarIds, sources) {
        mutableStateOf(normalizedCalendarWidgetSelection(selectedCalendarIds, sources))
    }
    // Size and width are keyed on their initial values, so a new initial value from the caller
    // overrides the user's pick.
    var size by remember(initialSize) { mutableStateOf(initialSize) }
    var width by remember(initialWidth) { mutableStateOf(initialWidth) }
    // Save availability depends on the connection and the number of sources, not on the selection.
    // The empty-set-means-all rule makes any selection valid.
    val canSave = canSaveCalendarWidget(connected, sources.size)

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.card, contentColor = colors.ink) {
        // verticalScroll keeps the save button reachable when a long calendar list makes the
        // content taller than the sheet. navigationBarsPadding comes before the inner padding, so
        // the 20dp is added on top of the system inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(colors.accent.copy(alpha = 0.15f), RoundedCornerShape(15.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.CalendarMonth,
                        contentDescription = null,
                        tint = colors.accentForeground,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Календарь",
                        color = colors.ink,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        if (connected) "Подключён · настрой виджет" else "Сначала подключи источник",
                        color = colors.inkSoft,
                        fontSize = 12.sp,
                    )
                }
            }

            // Every tab stays selectable while disconnected. The calendars and widget steps show a
            // locked panel instead.
            CalendarSetupTabs(tab = tab, onTabSelected = { tab = it })

            // Only the active step is composed. Its callbacks write back into the sheet state, so
            // values survive switching tabs.
            when (tab) {
                CalendarWidgetSetupTab.CONNECTION -> CalendarConnectionStep(
                    connected = connected,
                    onManageConnection = onManageConnection,
                )
                // The locked calendars step can jump back to the connection tab through
                // onGoToConnection.
                CalendarWidgetSetupTab.CALENDARS -> CalendarSourcesStep(
                    connected = connected,
                    sources = sources,
                    selectedIds = selectedIds,
                    onSelectionChange = { selectedIds = it },
                    onGoToConnection = { tab = CalendarWidgetSetupTab.CONNECTION },
                )
                CalendarWidgetSetupTab.WIDGET -> CalendarAppearanceStep(
                    connected = connected,
                    size = size,
                    width = width,
                    onSizeChange = { size = it },
                    onWidthChange = { width = it },
                    onGoToConnection = { tab = CalendarWidgetSetupTab.CONNECTION },
                )
            }

            // The button appears under whichever tab is open. The selectedIds it sends may be
            // empty, which stands for all calendars.
            if (canSave) {
                Button(
                    onClick = { onAdd(selectedIds, size, width) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                        contentColor = colors.onPrimary,
                    ),
                ) {
                    Text(
                        if (isEditing) "Сохранить виджет" else "Добавить виджет",
                        modifier = Modifier.padding(vertical = 5.dp),
                        fontWeight = FontWeight.Black,
                    )
                }
            } else if (connected) {
                // Shown only when connected with zero sources. A disconnected user gets neither
                // this hint nor the button.
                Text(
                    "Добавление станет доступно, когда устройство вернёт хотя бы один календарь.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Draws one equal-width segment per tab entry, in enum declaration order. The highlight comes
 * entirely from the tab argument, and taps are only reported through onTabSelected.
 */
@Composable
private fun CalendarSetupTabs(
    tab: CalendarWidgetSetupTab,
    onTabSelected: (CalendarWidgetSetupTab) -> Unit,
) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface1, RoundedCornerShape(16.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        CalendarWidgetSetupTab.entries.forEach { item ->
            val selected = item == tab
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (selected) colors.surface2 else Color.Transparent)
                    .selectable(selected = selected, role = Role.Tab) { onTabSelected(item) }
                    .semantics {
                        role = Role.Tab
                        this.selected = selected
                    }
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item.title,
                    color = if (selected) colors.ink else colors.inkMute,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.Black else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shows a status dot and text for the connection, plus one button. Its label changes with
 * connected, but both states call onManageConnection.
 */
@Composable
private fun CalendarConnectionStep(
    connected: Boolean,
    onManageConnection: () -> Unit,
) {
    val colors = LocalErmColors.current
    SetupPanel {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(if (connected) colors.green else colors.inkMute, CircleShape),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (connected) "Календарь подключён" else "Нет подключения",
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    if (connected) "Ермолай видит разрешённые календари устройства." else "Подключение и системные разрешения открываются отдельно от добавления виджета.",
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        Button(
            onClick = onManageConnection,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.surface2,
                contentColor = colors.ink,
            ),
        ) {
            Text(if (connected) "Открыть календарь" else "Подключить календарь", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Ends in one of three states: a locked panel while disconnected, a hint when the device returned
 * no calendars, or the checkable list.
 */
@Composable
private fun CalendarSourcesStep(
    connected: Boolean,
    sources: List<CalendarSource>,
    selectedIds: Set<Long>,
    onSelectionChange: (Set<Long>) -> Unit,
    onGoToConnection: () -> Unit,
) {
    val colors = LocalErmColors.current
    if (!connected) {
        LockedCalendarStep(
            title = "Сначала подключи календарь",
            subtitle = "После подключения здесь можно выбрать, события каких календарей показывать.",
            onClick = onGoToConnection,
        )
        return
    }
    if (sources.isEmpty()) {
        SetupPanel {
            Text("Календари пока не найдены", color = colors.ink, fontWeight = FontWeight.Black)
            Text(
                "Проверь синхронизацию календарей в настройках устройства.",
                color = colors.inkSoft,
                fontSize = 12.sp,
            )
        }
        return
    }
    // Holds every source id in source order and is rebuilt only when the sources list changes. It
    // is the availableIds that bounds every toggle below.
    val allIds = remember(sources) { sources.mapTo(LinkedHashSet()) { it.id } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("События в виджете", color = colors.ink, fontWeight = FontWeight.Black)
                // An empty selection is described as all calendars rather than as a count of zero.
                Text(
                    if (selectedIds.isEmpty()) "Показываются все календари" else "Выбрано: ${selectedIds.size}",
                    color = colors.inkMute,
                    fontSize = 11.sp,
                )
            }
            // The select-all link appears only while a subset is chosen. It resets to the empty
            // set, which means all calendars.
            if (selectedIds.isNotEmpty()) {
                Text(
                    "Выбрать все",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onSelectionChange(emptySet()) }
                        .padding(horizontal = 9.dp, vertical = 7.dp),
                    color = colors.accentForeground,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            sources.forEach { source ->
                val selected = isCalendarSourceSelected(selectedIds, source.id)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.surface1)
                        .border(
                            1.dp,
                            if (selected) colors.accent.copy(alpha = 0.45f) else colors.line,
                            RoundedCornerShape(16.dp),
                        )
                        .toggleable(value = selected, role = Role.Checkbox) {
                            // If this row is the only one checked, the toggle returns the same
                            // set, so the row stays checked.
                            onSelectionChange(toggleCalendarWidgetSource(selectedIds, source.id, allIds))
                        }
                        .semantics { this.selected = selected }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(11.dp)
                            .background(source.color?.let(::Color) ?: colors.accent, CircleShape),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            source.displayName,
                            color = colors.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            source.accountName,
                            color = colors.inkMute,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(
                                if (selected) colors.accent else colors.surface2,
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check mark mirrors the same selected flag that drives the border and
                        // accessibility state.
                        if (selected) {
                            Icon(
                                imageVector = Icons.Outlined.Check,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = colors.onPrimary,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lets a connected user pick the widget's height and width, each from every enum entry. Without a
 * connection it shows the locked panel instead.
 */
@Composable
private fun CalendarAppearanceStep(
    connected: Boolean,
    size: AgentWidgetSize,
    width: AgentWidgetWidth,
    onSizeChange: (AgentWidgetSize) -> Unit,
    onWidthChange: (AgentWidgetWidth) -> Unit,
    onGoToConnection: () -> Unit,
) {
    val colors = LocalErmColors.current
    if (!connected) {
        LockedCalendarStep(
            title = "Виджет станет доступен после подключения",
            subtitle = "Подключение не добавляет карточку автоматически — размер и добавление остаются отдельным шагом.",
            onClick = onGoToConnection,
        )
        return
    }
    SetupPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Tune, contentDescription = null, tint = colors.accentForeground)
            Spacer(Modifier.width(9.dp))
            Text("Размер и компоновка", color = colors.ink, fontWeight = FontWeight.Black)
        }
        Text("Высота", color = colors.inkMute, fontSize = 11.sp)
        // The highlight comes from the size argument. A pick goes back to the sheet through
        // onSizeChange and is shown on the next recomposition.
        ChoiceRow(
            items = AgentWidgetSize.entries,
            selected = size,
            label = ::widgetSizeLabel,
            onSelect = onSizeChange,
        )
        Text("Ширина", color = colors.inkMute, fontSize = 11.sp)
        ChoiceRow(
            items = AgentWidgetWidth.entries,
            selected = width,
            label = ::widgetWidthLabel,
            onSelect = onWidthChange,
        )
        Text(
            "Карточку можно изменить и переместить позже долгим нажатием.",
            color = colors.inkSoft,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * Height choice label of a dashboard widget, shared by the calendar setup and the dashboard editor.
 */
internal fun widgetSizeLabel(size: AgentWidgetSize): String = when (size) {
    // The when lists no else branch. A new size constant fails to compile until it gets a label
    // here.
    AgentWidgetSize.COMPACT -> "Короткий"
    AgentWidgetSize.REGULAR -> "Обычный"
    AgentWidgetSize.EXPANDED -> "Большой"
}

/**
 * Width choice label of a dashboard widget, shared by the calendar setup and the dashboard editor.
 */
internal fun widgetWidthLabel(width: AgentWidgetWidth): String = when (width) {
    // As with height, a new width constant needs a branch here before the code compiles.
    AgentWidgetWidth.COMPACT -> "½"
    AgentWidgetWidth.WIDE -> "Широкий"
    AgentWidgetWidth.FULL -> "Весь ряд"
}

/**
 * Shared placeholder for steps that need a connection. Both callers route its link to the
 * connection tab.
 */
@Composable
private fun LockedCalendarStep(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    SetupPanel {
        Text(title, color = colors.ink, fontWeight = FontWeight.Black)
        Text(subtitle, color = colors.inkSoft, fontSize = 12.sp, lineHeight = 17.sp)
        Text(
            "К подключению",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = colors.accentForeground,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Common card frame with a border and padding. The ColumnScope receiver lets callers lay out
 * children with 11dp spacing and use column modifiers.
 */
@Composable
private fun SetupPanel(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalErmColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.surface1,
        border = BorderStroke(1.dp, colors.line),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            content = content,
        )
    }
}

/**
 * Single-choice row of equal-width chips. A chip is selected when it equals selected by ==, so a
 * value missing from items leaves no chip highlighted. Taps only report the item through onSelect.
 */
@Composable
internal fun <T> ChoiceRow(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEach { item ->
            val itemSelected = item == selected
            Text(
                label(item),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (itemSelected) colors.accent else colors.surface2)
                    .selectable(selected = itemSelected, role = Role.RadioButton) { onSelect(item) }
                    .semantics { this.selected = itemSelected }
                    .padding(horizontal = 5.dp, vertical = 10.dp),
                color = if (itemSelected) colors.onPrimary else colors.inkSoft,
                fontSize = 11.sp,
                fontWeight = if (itemSelected) FontWeight.Black else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Requires a connection and at least one calendar. Zero sources keep saving off even while
 * connected.
 */
internal fun canSaveCalendarWidget(connected: Boolean, sourceCount: Int): Boolean =
    connected && sourceCount > 0

/**
 * True only when both flags are set; if either is false it returns false.
 */
internal fun shouldResumeCalendarWidgetSetup(
    isActive: Boolean,
    awaitingReturn: Boolean,
): Boolean = isActive && awaitingReturn
