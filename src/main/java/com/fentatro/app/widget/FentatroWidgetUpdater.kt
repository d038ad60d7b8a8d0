package com.fentatro.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.push.NotificationFeedStore

/** Re-renders all supported Fentatro home-screen widget layouts. */
object FentatroWidgetUpdater {
    fun refreshTheme(context: Context, appearance: AppearancePreferences) =
        refreshThemeSelection(context, widgetThemeSelection(appearance))

    @Synchronized
    internal fun refreshThemeSelection(context: Context, selection: WidgetThemeSelection) {
        // The selection is stored even when no widgets are placed, because saving happens before
        // any widget IDs are looked up.
        WidgetThemeStore.save(context, selection)
        refreshAll(context)
    }

    @Synchronized
    // Apply the current theme and content to all home widgets.
    fun refreshAll(context: Context) {
        // Everything below uses the application context, whatever context the caller passed in.
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        updateQuick(
            context = appContext,
            manager = manager,
            widgetIds = manager.getAppWidgetIds(
                ComponentName(appContext, FentatroWidgetProvider::class.java)
            )
        )
        updateCompact(
            context = appContext,
            manager = manager,
            widgetIds = manager.getAppWidgetIds(
                ComponentName(appContext, FentatroCompactWidgetProvider::class.java)
            )
        )
        updateMedia(
            context = appContext,
            manager = manager,
            widgetIds = manager.getAppWidgetIds(
                ComponentName(appContext, FentatroMediaWidgetProvider::class.java)
            )
        )
        // Only the Today widget depends on the notification feed, so only it reloads the stored
        // feed.
        updateToday(
            context = appContext,
            manager = manager,
            widgetIds = manager.getAppWidgetIds(
                ComponentName(appContext, FentatroTodayWidgetProvider::class.java)
            ),
            loadPersistedFeed = true
        )
    }

    @Synchronized
    // Rebinds only the Today widgets, without reloading the persisted feed.
    fun refreshToday(context: Context) {
        // This variant is for callers whose in-memory feed is already current.
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        updateToday(
            context = appContext,
            manager = manager,
            widgetIds = manager.getAppWidgetIds(
                ComponentName(appContext, FentatroTodayWidgetProvider::class.java)
            ),
            loadPersistedFeed = false
        )
    }

    @Synchronized
    internal fun updateQuick(context: Context, manager: AppWidgetManager, widgetIds: IntArray) =
        updateEach(widgetIds, manager) { id -> quickWidgetViews(context, id) }

    @Synchronized
    internal fun updateCompact(context: Context, manager: AppWidgetManager, widgetIds: IntArray) =
        updateEach(widgetIds, manager) { id -> compactWidgetViews(context, id) }

    @Synchronized
    internal fun updateMedia(context: Context, manager: AppWidgetManager, widgetIds: IntArray) =
        updateEach(widgetIds, manager) { id -> mediaWidgetViews(context, id) }

    @Synchronized
    // `loadPersistedFeed` reloads the notification feed from storage before rendering.
    internal fun updateToday(
        context: Context,
        manager: AppWidgetManager,
        widgetIds: IntArray,
        loadPersistedFeed: Boolean
    ) {
        // With no Today widgets placed, the storage read is skipped entirely.
        if (widgetIds.isEmpty()) return
        // Loaded before rendering, so the unread count reflects the persisted feed.
        if (loadPersistedFeed) NotificationFeedStore.load(context.applicationContext)
        updateEach(widgetIds, manager) { id -> todayWidgetViews(context, id) }
    }

    private inline fun updateEach(
        widgetIds: IntArray,
        manager: AppWidgetManager,
        views: (Int) -> RemoteViews
    ) {
        // Each widget gets its own RemoteViews because the click PendingIntents embed that
        // widget's ID in their request codes.
        widgetIds.forEach { id -> manager.updateAppWidget(id, views(id)) }
    }
}
