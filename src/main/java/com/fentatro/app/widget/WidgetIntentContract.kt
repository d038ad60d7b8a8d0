package com.fentatro.app.widget

/**
 * Intent actions, dialog kinds and extra keys shared by the widget entry points.
 */
object WidgetIntentContract {
    /**
     * Each value is sent as EXTRA_WIDGET_ACTION and also ends the modal intent action, so renaming
     * one changes both.
     */
    const val ACTION_BRIEF = "brief"
    const val ACTION_NOTIFICATIONS = "notifications"
    const val ACTION_ASK = "ask"
    const val ACTION_VOICE = "voice"
    const val ACTION_CAMERA = "camera"
    const val ACTION_GALLERY = "gallery"

    const val DIALOG_QUICK = "quick"
    const val DIALOG_TODAY = "today"

    const val EXTRA_WIDGET_ACTION = "fentatro_widget_action"
    const val EXTRA_WIDGET_DRAFT = "fentatro_widget_draft"
    const val EXTRA_DIALOG_KIND = "fentatro_widget_dialog_kind"
}
