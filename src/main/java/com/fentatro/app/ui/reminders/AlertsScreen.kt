/*
 * Builds the alerts screen from two separate sources: reminders in the AlertsViewModel state and
 * notifications in NotificationFeedStore's items flow, both collected with lifecycle awareness. On
 * first composition the feed store is loaded with the application context, and then the view
 * model's load is called. A saveable tab filter decides which sections the single lazy list
 * renders, with reminders above notifications when both show. Action feedback from the view model
 * sits in a card above the list, and notification rows take their look from alertItemVisualPolicy.
 */
package com.fentatro.app.ui.reminders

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.push.NotificationFeedStore
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reminders from the backend and the local push feed, filtered by tab. Tapping a notification
 * marks it read and opens the gallery for finished media.
 */
@Composable
fun AlertsScreen(
    onBack: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenMediaGallery: () -> Unit,
    viewModel: AlertsViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Notifications come straight from NotificationFeedStore, not from the view model, so this
    // section shows whatever the store holds, however viewModel.load ends.
    val notifications by NotificationFeedStore.items.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val colors = LocalErmColors.current
    // rememberSaveable keeps the selected tab across configuration changes by saving the enum
    // value itself.
    var filter by rememberSaveable { mutableStateOf(AlertsFilter.All) }

    // Keyed on the view model, so this runs once per view model instance rather than on every
    // recomposition. The store is given the application context, not the activity, and the feed is
    // loaded before viewModel.load is called.
    LaunchedEffect(viewModel) {
        NotificationFeedStore.load(context.applicationContext)
        viewModel.load()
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
                .padding(start = 4.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CanonicalBackButton(onClick = onBack)
            Text(
                "Оповещения",
                color = colors.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            IconButton(
                onClick = onOpenNotificationSettings,
                content = ComposableSingletonsAlertsScreen.deliverySettingsIcon,
            )
        }
        // selectedTabIndex is the enum ordinal and the tabs are emitted in entries order, so the
        // highlighted tab matches the filter only while both follow the enum's declaration order.
        TabRow(selectedTabIndex = filter.ordinal) {
            AlertsFilter.entries.forEach { entry ->
                Tab(
                    selected = filter == entry,
                    onClick = { filter = entry },
                    text = { Text(entry.label) },
                )
            }
        }
        // Status stays above the list, so it is in view whatever the list's scroll position.
        state.actionFeedback?.let { feedback ->
            val retry = remember(viewModel) { RetryLastActionFunction(viewModel) }
            // Both callbacks are remembered per view model, so the card gets the same function
            // objects across recompositions. Retry is offered only for retryable feedback. The
            // hide label is withheld while the feedback kind is Loading, although the clear
            // callback is still passed.
            val clear = remember(viewModel) { ClearActionFeedbackFunction(viewModel) }
            ActionStateCard(
                presentation = feedback.presentation(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                compact = true,
                primaryActionLabel = if (feedback.retryable) "Повторить" else null,
                onPrimaryAction = if (feedback.retryable) retry else null,
                secondaryActionLabel = if (feedback.kind != ActionStateKind.Loading) "Скрыть" else null,
                onSecondaryAction = clear,
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Reminders are rendered for every filter except Notifications. The empty card waits
            // until loading has finished, so an empty list during the first load shows nothing
            // rather than a false "no reminders".
            if (filter != AlertsFilter.Notifications) {
                if (state.active.isEmpty() && !state.loading) {
                    item(key = "reminders-empty", content = ComposableSingletonsAlertsScreen.noRemindersItem)
                }
                // Keys carry a reminder- or notification- prefix because both kinds share one
                // LazyColumn, whose keys must be unique, and ids from the two sources could
                // otherwise coincide.
                items(state.active, key = { "reminder-" + it.id }) { reminder -> ReminderRow(reminder) }
            }
            if (filter != AlertsFilter.Reminders) {
                // Unlike the reminders section, the notifications empty card has no loading check
                // and shows whenever the collected feed list is empty.
                if (notifications.isEmpty()) {
                    item(key = "notifications-empty", content = ComposableSingletonsAlertsScreen.noNotificationsItem)
                }
                // A click action is built for each row from the context, the item and the gallery
                // callback; it is what marks the item read and opens the gallery for finished
                // media.
                items(notifications, key = { "notification-" + it.id }) { notification ->
                    NotificationRow(
                        item = notification,
                        onClick = MarkNotificationReadAction(context, notification, onOpenMediaGallery),
                    )
                }
            }
        }
    }
}

/**
 * Read notifications are muted and lose the unread dot; price drops keep an accent border.
 */
internal fun alertItemVisualPolicy(item: NotificationFeedStore.FeedItem): AlertItemVisualPolicy =
    AlertItemVisualPolicy(
        muted = item.read,
        showUnreadDot = !item.read,
        accentBorder = item.kind == "price_drop",
    )

/**
 * Renders one reminder card: an optional due line, the title, and the notes when they have text.
 */
@Composable
private fun ReminderRow(reminder: ReminderItemUi) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    // The formatted text is cached per reminder.dueAt, while the timestamp itself comes from
    // dueTimestamp(reminder); when that returns null, no date line is drawn. The pattern uses the
    // Russian locale and zero-padded 24-hour time, so 9:05 prints as 09:05.
    val due = remember(reminder.dueAt) {
        dueTimestamp(reminder)?.let { SimpleDateFormat("d MMMM, HH:mm", Locale("ru", "RU")).format(Date(it)) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.line, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        due?.let { Text(it, color = colors.inkMute, fontSize = 12.sp) }
        Text(reminder.title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Notes that are null or only whitespace produce no line at all.
        reminder.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = colors.inkSoft, fontSize = 13.sp) }
    }
}

/**
 * Renders one feed item as a card that is clickable across its whole area, with colours from
 * alertItemVisualPolicy: an accent border for price_drop items, and an accent dot and full-ink
 * title while the item is unread.
 */
@Composable
private fun NotificationRow(
    item: NotificationFeedStore.FeedItem,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    val policy = alertItemVisualPolicy(item)
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, if (policy.accentBorder) colors.accent else colors.line, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot is always laid out and only recoloured to the background once the item is read,
        // so read and unread titles start at the same indent.
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .background(if (policy.showUnreadDot) colors.accent else colors.bg, CircleShape),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                item.title,
                color = if (policy.muted) colors.inkSoft else colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank body is skipped, so the card keeps just the title line.
            if (item.body.isNotBlank()) Text(item.body, color = colors.inkSoft, fontSize = 13.sp)
        }
    }
}

/**
 * Centered hint for an empty list.
 */
@Composable
internal fun AlertsEmptyCard(
    title: String,
    message: String,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(18.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(message, color = colors.inkSoft, fontSize = 13.sp)
    }
}
