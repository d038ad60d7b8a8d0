/*
 * Names three actions for a health permission entry point.
 */
package com.fentatro.app.ui.fentatro

internal enum class HealthPermissionEntryAction {
    Manage,
    Disclose,
    Unavailable
}
