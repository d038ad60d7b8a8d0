/*
 * Lists the actions that get a confirming haptic pulse.
 */
package com.fentatro.app.ui.theme

internal enum class ImportantActionHaptic {
    Send,
    Save,
    Connect,
}
