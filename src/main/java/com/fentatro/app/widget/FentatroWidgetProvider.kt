package com.fentatro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.fentatro.app.R

/** Quick-access widget. Tapping the prompt opens a small dialog, not the full chat. */
fun quickWidgetViews(context: Context, widgetId: Int): RemoteViews {
    val palette = widgetPalette(context)
    return RemoteViews(context.packageName, R.layout.widget_fentatro).apply {
        setInt(R.id.widget_root, "setBackgroundResource", palette.backgroundResource)
        setInt(R.id.widget_ask, "setBackgroundResource", palette.panelResource)
        setInt(R.id.widget_camera, "setBackgroundResource", palette.panelResource)
        setInt(R.id.widget_gallery, "setBackgroundResource", palette.panelResource)
        setInt(R.id.widget_voice, "setBackgroundResource", palette.panelResource)
        setInt(R.id.widget_brief, "setBackgroundResource", palette.accentResource)
        setTextColor(R.id.widget_quick_ask_text, palette.mutedColor)
        setInt(R.id.widget_camera, "setColorFilter", palette.iconColor)
        setInt(R.id.widget_gallery, "setColorFilter", palette.iconColor)
        setInt(R.id.widget_voice, "setColorFilter", palette.iconColor)
        setInt(R.id.widget_brief, "setColorFilter", palette.onAccentColor)
        setOnClickPendingIntent(R.id.widget_ask, widgetDialogPendingIntent(context, widgetId, WidgetIntentContract.DIALOG_QUICK))
        setOnClickPendingIntent(R.id.widget_camera, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_CAMERA))
        setOnClickPendingIntent(R.id.widget_gallery, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_GALLERY))
        setOnClickPendingIntent(R.id.widget_voice, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_VOICE))
        setOnClickPendingIntent(R.id.widget_brief, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_BRIEF))
    }
}

fun widgetDialogPendingIntent(context: Context, widgetId: Int, dialogKind: String): PendingIntent {
    // Dialog codes 7–9 sit outside the action codes 0–6, so one widget's dialog and action
    // PendingIntents never share a request code. All unknown dialog kinds share 9.
    val actionCode = when (dialogKind) {
        WidgetIntentContract.DIALOG_QUICK -> 7
        WidgetIntentContract.DIALOG_TODAY -> 8
        else -> 9
    }
    val intent = Intent(context, WidgetDialogActivity::class.java).apply {
        // The action string differs per kind because PendingIntent matching uses
        // Intent.filterEquals, which ignores extras. Intents that differ only in the extra would
        // count as the same intent.
        action = context.packageName + ".widget.dialog." + dialogKind
        putExtra(WidgetIntentContract.EXTRA_DIALOG_KIND, dialogKind)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request codes are unique per widget and action so the PendingIntents don't replace each other.
    return PendingIntent.getActivity(
        context,
        widgetId * 10 + actionCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

fun widgetPendingIntent(context: Context, widgetId: Int, widgetAction: String): PendingIntent {
    // For example, camera on widget 12 uses request code 122. Unrecognised actions fall back to 0.
    val actionCode = when (widgetAction) {
        WidgetIntentContract.ACTION_ASK -> 1
        WidgetIntentContract.ACTION_CAMERA -> 2
        WidgetIntentContract.ACTION_GALLERY -> 3
        WidgetIntentContract.ACTION_VOICE -> 4
        WidgetIntentContract.ACTION_BRIEF -> 5
        WidgetIntentContract.ACTION_NOTIFICATIONS -> 6
        else -> 0
    }
    val intent = Intent(context, WidgetActionActivity::class.java).apply {
        // The per-action string keeps the intents distinct under filterEquals, since the extra
        // alone is not compared.
        action = context.packageName + ".widget." + widgetAction
        putExtra(WidgetIntentContract.EXTRA_WIDGET_ACTION, widgetAction)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent takes the new extras.
    // FLAG_IMMUTABLE stops the sender from filling anything in.
    return PendingIntent.getActivity(
        context,
        widgetId * 10 + actionCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/** Quick-access widget provider: renders each placed widget through [FentatroWidgetUpdater]. */
class FentatroWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        FentatroWidgetUpdater.updateQuick(context.applicationContext, appWidgetManager, appWidgetIds)
    }
}
