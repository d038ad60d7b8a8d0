package com.fentatro.app.widget

/** Presentation decisions for the Today widget, testable without creating RemoteViews. */
data class TodayWidgetPresentation(val showStatus: Boolean, val useShortActionLabels: Boolean)
