/*
 * Shows the device calendar's upcoming events and lets the user connect, disconnect and edit them,
 * with all data and actions going through CalendarViewModel. CalendarScreen collects the view
 * model's state and picks one of four views: a connect prompt, a spinner, an empty note or the
 * agenda list. Connecting first shows a disclosure dialog, and only its confirmation records
 * consent and requests read and write calendar permissions; the result goes back to the view
 * model. Opening an event puts an editor into the state, which CalendarEventEditorDialog renders
 * and edits through view-model calls. CalendarEventRow draws one agenda entry, and
 * CalendarSourceChip draws one target calendar.
 */
package com.fentatro.app.ui.calendar

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.components.TextFieldDialogProperties
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Agenda of the device calendar: connection with the disclosure and permission request, the
 * upcoming events, and an editor for the opened event.
 */
@Composable
fun CalendarScreen(
    onBack: () -> Unit,
    viewModel: CalendarViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = LocalErmColors.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This uses plain remember, so an open disclosure closes again after a configuration change or
    // process restart.
    var disclosureVisible by remember { mutableStateOf(false) }
    // The result maps each requested permission to whether it was granted and goes straight to the
    // view model.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> viewModel.onPermissionResult(result) }

    // Permissions can change in system settings while the screen is in the background.
    DisposableEffect(lifecycleOwner, viewModel) {
        // An observer added while the owner is already resumed gets ON_RESUME at once, so access
        // is also checked when the screen first appears.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshAccess()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result. It is disposed when the screen leaves composition or
        // when lifecycleOwner or viewModel changes; a key change then runs the block again with a
        // new observer.
        CalendarScreenObserverDisposable(lifecycleOwner, observer)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CanonicalBackButton(onClick = onBack)
            Text(
                "Календарь",
                color = colors.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            // Disconnect is offered only while connected.
            if (state.connected) {
                TextButton(onClick = viewModel::disconnect) { Text("Отключить") }
            }
        }
        // Status stays above the list, so it is in view whatever the list's scroll position.
        state.actionFeedback?.let { feedback ->
            ActionStateCard(
                presentation = feedback.presentation(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                compact = true,
                primaryActionLabel = if (feedback.retryable) "Повторить" else null,
                onPrimaryAction = if (feedback.retryable) viewModel::retryLastAction else null,
                secondaryActionLabel = if (feedback.kind != ActionStateKind.Loading) "Скрыть" else null,
                onSecondaryAction = viewModel::clearActionFeedback,
            )
        }
        // The error text sits between the status card and the list, so it also stays outside the
        // scroll.
        state.errorMessage?.let { message ->
            Text(
                message,
                color = colors.inkSoft,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Order matters: not connected beats loading, and loading beats empty. A disconnected
            // state with loading true still shows the connect prompt, and a connected, loading
            // state with no events shows the spinner.
            if (!state.connected) {
                item(key = "connect") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "Подключите календарь устройства, чтобы видеть встречи на ближайшие дни.",
                            color = colors.inkSoft,
                            fontSize = 14.sp,
                        )
                        // This only opens the disclosure; permissions are requested after the user
                        // agrees there.
                        TextButton(onClick = { disclosureVisible = true }) { Text("Подключить календарь") }
                    }
                }
            } else if (state.loading) {
                item(key = "loading") {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else if (state.events.isEmpty()) {
                item(key = "empty") {
                    Text("Ближайших событий нет", color = colors.inkSoft, fontSize = 14.sp)
                }
            } else {
                // Each row gets its event by index from this content object, which is given
                // openEvent as the tap handler.
                val agendaItem = CalendarAgendaItemContent(state.events, viewModel::openEvent)
                // Lazy lists reject duplicate keys, so each event's occurrenceKey must be unique
                // within the list. The keys also keep a row's state attached to its event when
                // events shift position.
                items(
                    count = state.events.size,
                    key = { index -> state.events[index].occurrenceKey },
                    contentType = { CalendarAgendaNullContentType(it) },
                ) { index ->
                    with(agendaItem) { invoke(index) }
                }
            }
        }
    }

    // Only the confirm button records consent and then launches one request for both permissions
    // together. The dismiss button and an outside dismiss just hide the dialog and record nothing.
    if (disclosureVisible) {
        AlertDialog(
            onDismissRequest = { disclosureVisible = false },
            title = { Text("Доступ к календарю") },
            text = {
                Text("Ермолай будет читать события календаря устройства, чтобы показывать встречи и помогать их менять.")
            },
            confirmButton = {
                TextButton(onClick = {
                    disclosureVisible = false
                    viewModel.acceptCalendarDisclosureV1()
                    permissionLauncher.launch(
                        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                    )
                }) { Text("Согласиться и продолжить") }
            },
            dismissButton = {
                TextButton(onClick = { disclosureVisible = false }) { Text("Не сейчас") }
            },
        )
    }

    // The editor is shown while the state holds one. Only writable calendars are offered as
    // targets, and editing needs both permission to manage events and a writable source calendar.
    state.eventEditor?.let { editor ->
        CalendarEventEditorDialog(
            editor = editor,
            calendars = state.calendars.filter { it.canWrite },
            canManage = state.canManageEvents && editor.sourceWritable,
            viewModel = viewModel,
        )
    }
}

/**
 * When canManage is false, the dialog title becomes the event title, the text fields, switch and
 * day buttons are disabled, and Save and Delete are hidden. While busy, those controls and Close
 * are disabled as well.
 */
@Composable
private fun CalendarEventEditorDialog(
    editor: CalendarEventEditorState,
    calendars: List<CalendarSource>,
    canManage: Boolean,
    viewModel: CalendarViewModel,
) {
    // Built once while the dialog stays in composition, so the default time zone is fixed when the
    // formatter is created.
    val format = remember { SimpleDateFormat("d MMMM, HH:mm", Locale("ru", "RU")) }
    AlertDialog(
        onDismissRequest = viewModel::closeEvent,
        title = { Text(if (canManage) "Событие" else editor.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every keystroke goes to the view model, which owns the text; the field shows
                // whatever editor.title comes back.
                OutlinedTextField(
                    value = editor.title,
                    onValueChange = viewModel::updateEventTitle,
                    label = { Text("Название") },
                    enabled = canManage && !editor.busy,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = editor.location,
                    onValueChange = viewModel::updateEventLocation,
                    label = { Text("Место") },
                    enabled = canManage && !editor.busy,
                    singleLine = true,
                )
                // Notes may span several lines, unlike the title and place.
                OutlinedTextField(
                    value = editor.notes,
                    onValueChange = viewModel::updateEventNotes,
                    label = { Text("Заметки") },
                    enabled = canManage && !editor.busy,
                )
                // Both ends are printed with date and time, even for an all-day event.
                Text("${format.format(Date(editor.startMillis))} — ${format.format(Date(editor.endMillis))}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Весь день", modifier = Modifier.weight(1f))
                    // The switch shows editor.isAllDay and sends each toggle to the view model.
                    Switch(
                        checked = editor.isAllDay,
                        onCheckedChange = viewModel::updateEventAllDay,
                        enabled = canManage && !editor.busy,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The day count passed is -1 for earlier and 1 for later.
                    TextButton(onClick = { viewModel.moveEventByDays(-1) }, enabled = canManage && !editor.busy) {
                        Text("На день раньше")
                    }
                    TextButton(onClick = { viewModel.moveEventByDays(1) }, enabled = canManage && !editor.busy) {
                        Text("На день позже")
                    }
                }
                // The chip row is left out when no writable calendar exists. Chip keys are
                // calendar ids, so those ids must be unique.
                if (calendars.isNotEmpty()) {
                    val sourceItem = CalendarEventEditorSourceItem(calendars, editor, canManage, viewModel::updateEventCalendar)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(count = calendars.size, key = { calendars[it].id }) { index ->
                            with(sourceItem) { invoke(index) }
                        }
                    }
                }
                editor.message?.let { Text(it, color = LocalErmColors.current.red, fontSize = 13.sp) }
                // While confirmation is pending, this row asks again and the Delete button in the
                // bottom row is hidden. These two buttons are not disabled by busy.
                if (editor.pendingDeletionConfirmation) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Удалить событие?", modifier = Modifier.weight(1f))
                        TextButton(onClick = viewModel::confirmDeleteEvent) { Text("Удалить") }
                        TextButton(onClick = viewModel::cancelDeleteEvent) { Text("Оставить") }
                    }
                }
            }
        },
        confirmButton = {
            if (canManage) {
                // Save exists only when editing is allowed; in read-only mode the confirm slot is
                // empty.
                TextButton(onClick = viewModel::saveEvent, enabled = !editor.busy) { Text("Сохранить") }
            }
        },
        dismissButton = {
            Row {
                if (canManage && !editor.pendingDeletionConfirmation) {
                    TextButton(onClick = viewModel::requestDeleteEvent, enabled = !editor.busy) { Text("Удалить") }
                }
                // Close is shown in every mode but is disabled while busy.
                TextButton(onClick = viewModel::closeEvent, enabled = !editor.busy) { Text("Закрыть") }
            }
        },
        properties = TextFieldDialogProperties,
    )
}

/**
 * One agenda row: time, title, place and the calendar it belongs to.
 */
@Composable
fun CalendarEventRow(
    event: CalendarEvent,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    // Recomputed only when the start, end or all-day flag changes. An all-day event shows its
    // start date followed by "весь день". A timed event shows the start date and time plus only
    // the end time, so 14:00 to 15:30 reads "…, 14:00–15:30" even when the end falls on a later
    // day.
    val time = remember(event.startTime, event.endTime, event.isAllDay) {
        if (event.isAllDay) {
            SimpleDateFormat("d MMMM", Locale("ru", "RU")).format(Date(event.startTime)) + " · весь день"
        } else {
            val day = SimpleDateFormat("d MMMM, HH:mm", Locale("ru", "RU")).format(Date(event.startTime))
            day + "–" + SimpleDateFormat("HH:mm", Locale("ru", "RU")).format(Date(event.endTime))
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.line, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot uses the calendar's colour as an ARGB int, or the accent colour when the event
        // has none.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(8.dp)
                .background(event.calendarColor?.let { Color(it) } ?: colors.accent, CircleShape),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(time, color = colors.inkMute, fontSize = 12.sp)
            // Long titles stop after two lines with an ellipsis.
            Text(
                event.title,
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null, empty or blank location is hidden.
            event.location?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.inkSoft, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The calendar name shows whenever it is non-null, even if it is blank.
            event.calendarName?.let { Text(it, color = colors.inkMute, fontSize = 11.sp, maxLines = 1) }
        }
    }
}

/**
 * A calendar the event can be moved to; the selected one is outlined with the accent colour.
 */
@Composable
fun CalendarSourceChip(
    source: CalendarSource,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled chip has muted text and ignores taps; a selected chip gets an accent border and a
    // 16% accent fill.
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(100.dp)
    Text(
        source.displayName,
        color = if (enabled) colors.ink else colors.inkMute,
        fontSize = 13.sp,
        maxLines = 1,
        modifier = Modifier
            .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.chip, shape)
            .border(1.dp, if (selected) colors.accent else colors.line, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
