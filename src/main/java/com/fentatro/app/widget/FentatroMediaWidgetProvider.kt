package com.fentatro.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

import com.fentatro.app.R

/** Media widget: direct camera and gallery entry points. */
fun mediaWidgetViews(context: Context, widgetId: Int): RemoteViews {
    val palette = widgetPalette(context)
    return RemoteViews(context.packageName, R.layout.widget_fentatro_media).apply {
        setInt(R.id.widget_media_root, "setBackgroundResource", palette.backgroundResource)
        setInt(R.id.widget_media_camera, "setBackgroundResource", palette.accentResource)
        setInt(R.id.widget_media_gallery, "setBackgroundResource", palette.panelResource)
        // Camera sits on the accent background, so its icon and text use the on-accent color.
        // Gallery sits on a panel, so it uses the accent and text colors instead.
        setInt(R.id.widget_media_camera_icon, "setColorFilter", palette.onAccentColor)
        setInt(R.id.widget_media_gallery_icon, "setColorFilter", palette.accentColor)
        setTextColor(R.id.widget_media_camera_text, palette.onAccentColor)
        setTextColor(R.id.widget_media_gallery_text, palette.textColor)
        // The request codes widgetId * 10 + 2 and + 3 keep the camera and gallery PendingIntents
        // from replacing each other.
        setOnClickPendingIntent(R.id.widget_media_camera, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_CAMERA))
        setOnClickPendingIntent(R.id.widget_media_gallery, widgetPendingIntent(context, widgetId, WidgetIntentContract.ACTION_GALLERY))
    }
}

/** Media widget provider: renders each placed widget through [FentatroWidgetUpdater]. */
class FentatroMediaWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        FentatroWidgetUpdater.updateMedia(context.applicationContext, appWidgetManager, appWidgetIds)
    }
}
