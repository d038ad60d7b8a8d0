package com.fentatro.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import com.fentatro.app.R
import com.fentatro.app.push.NotificationFeedStore

import java.time.LocalTime

/** Today widget: greeting, unread summary and the brief and notifications actions. */
fun todayWidgetViews(context: Context, widgetId: Int): RemoteViews {
    val palette = widgetPalette(context)
    // The user's font scale decides whether the status line shows and which label set is used.
    val presentation = todayWidgetPresentation(context.resources.configuration.fontScale)
    // Reads the in-memory feed. `updateToday` reloads it from storage first only when
    // `loadPersistedFeed` is true.
    val unreadCount = NotificationFeedStore.items.value.count { !it.read }
    return RemoteViews(context.packageName, R.layout.widget_fentatro_today).apply {
        setInt(R.id.widget_today_root, "setBackgroundResource", palette.backgroundResource)
        setInt(R.id.widget_today_count, "setBackgroundResource", palette.panelResource)
        setInt(R.id.widget_today_brief, "setBackgroundResource", palette.accentResource)
        setInt(R.id.widget_today_notifications, "setBackgroundResource", palette.panelResource)
        setTextColor(R.id.widget_today_greeting, palette.textColor)
        setTextColor(R.id.widget_today_status, palette.mutedColor)
        setTextColor(R.id.widget_today_count, palette.accentColor)
        setTextColor(R.id.widget_today_brief_text, palette.onAccentColor)
        setTextColor(R.id.widget_today_notifications_text, palette.textColor)
        setViewVisibility(
            R.id.widget_today_status,
            if (presentation.showStatus) View.VISIBLE else View.GONE
        )
        setTextViewText(
            R.id.widget_today_brief_text,
            context.getString(
                if (presentation.useShortActionLabels) R.string.widget_today_brief_short
                else R.string.widget_today_brief
            )
        )
        setTextViewText(
            R.id.widget_today_notifications_text,
            context.getString(
                if (presentation.useShortActionLabels) R.string.widget_today_notifications_short
                else R.string.widget_today_notifications
            )
        )
        // The hour is read once, when the views are built, so the greeting stays as it is until
        // the next refresh.
        setTextViewText(R.id.widget_today_greeting, widgetGreeting(LocalTime.now().hour))
        setTextViewText(
            R.id.widget_today_status,
            if (unreadCount == 0) {
                context.getString(R.string.widget_today_calm)
            } else {
                // The first count picks the plural form, and the second fills the format argument.
                context.resources.getQuantityString(R.plurals.widget_today_unread, unreadCount, unreadCount)
            }
        )
        setTextViewText(R.id.widget_today_count, todayWidgetCountLabel(unreadCount))
        setContentDescription(
            R.id.widget_today_count,
            context.getString(R.string.widget_today_count_value_description, unreadCount)
        )
        setOnClickPendingIntent(R.id.widget_today_brief, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_BRIEF))
        setOnClickPendingIntent(
            R.id.widget_today_notifications,
            widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_NOTIFICATIONS)
        )
        // The root opens the "today" dialog with request code widgetId * 10 + 8.
        setOnClickPendingIntent(R.id.widget_today_root, widgetDialogPendingIntent(context, widgetId, WidgetIntentContract.DIALOG_TODAY))
    }
}

/** Counts above 99 are shown as "99+"; negative counts as 0. */
fun todayWidgetCountLabel(count: Int): String {
    // For example, -3 gives "0", 99 gives "99" and 150 gives "99+".
    val safeCount = count.coerceAtLeast(0)
    return if (safeCount > 99) "99+" else safeCount.toString()
}

/** Large or invalid font scales hide the status line and switch to short action labels. */
fun todayWidgetPresentation(fontScale: Float): TodayWidgetPresentation {
    // NaN or infinite scales count as large. The 1.3 threshold is inclusive, so 1.3 is large and
    // 1.29 is not.
    val largeFont = !fontScale.isFinite() || fontScale >= 1.3f
    return TodayWidgetPresentation(showStatus = !largeFont, useShortActionLabels = largeFont)
}

/**
 * The hour is clamped first, so 25 is treated as 23 and -1 as 0. Hours 5–11, 12–17 and 18–22
 * select the first three strings, and 23 and 0–4 fall through to the last.
 */
fun widgetGreeting(hour: Int): String =
    when (hour.coerceIn(0, 23)) {
        in 5 until 12 -> "\u0414\u043e\u0431\u0440\u043e\u0435 \u0443\u0442\u0440\u043e"
        in 12 until 18 -> "\u0414\u043e\u0431\u0440\u044b\u0439 \u0434\u0435\u043d\u044c"
        in 18 until 23 -> "\u0414\u043e\u0431\u0440\u044b\u0439 \u0432\u0435\u0447\u0435\u0440"
        else -> "\u0414\u043e\u0431\u0440\u043e\u0439 \u043d\u043e\u0447\u0438"
    }

/** Today widget provider: renders each placed widget with the persisted notification feed. */
class FentatroTodayWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        FentatroWidgetUpdater.updateToday(
            context.applicationContext,
            appWidgetManager,
            appWidgetIds,
            loadPersistedFeed = true,
        )
    }
}
