package com.fentatro.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

import com.fentatro.app.R

/** Compact one-row widget: opens the quick dialog or starts voice. */
fun compactWidgetViews(context: Context, widgetId: Int): RemoteViews {
    val palette = widgetPalette(context)
    return RemoteViews(context.packageName, R.layout.widget_fentatro_compact).apply {
        setInt(R.id.widget_compact_root, "setBackgroundResource", palette.backgroundResource)
        setInt(R.id.widget_compact_ask, "setBackgroundResource", palette.panelResource)
        setInt(R.id.widget_compact_voice, "setBackgroundResource", palette.accentResource)
        setTextColor(R.id.widget_compact_title, palette.textColor)
        // The voice button sits on the accent background set above, so its icon is tinted with the
        // on-accent color rather than the panel icon color.
        setInt(R.id.widget_compact_voice, "setColorFilter", palette.onAccentColor)
        // The ask area opens the quick dialog, not the action activity; its request code is
        // widgetId * 10 + 7.
        setOnClickPendingIntent(R.id.widget_compact_ask, widgetDialogPendingIntent(context, widgetId, WidgetIntentContract.DIALOG_QUICK))
        setOnClickPendingIntent(R.id.widget_compact_voice, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_VOICE))
    }
}

/** Compact widget provider: renders each placed widget through [FentatroWidgetUpdater]. */
class FentatroCompactWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        FentatroWidgetUpdater.updateCompact(context.applicationContext, appWidgetManager, appWidgetIds)
    }
}
