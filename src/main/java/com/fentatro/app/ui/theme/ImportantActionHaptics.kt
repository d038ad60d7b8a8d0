package com.fentatro.app.ui.theme

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Plays nothing unless both enabled and actionAccepted are true.
 */
internal fun HapticFeedback.performImportantActionHaptic(
    action: ImportantActionHaptic,
    enabled: Boolean = true,
    actionAccepted: Boolean = true,
) {
    if (!shouldPerformImportantActionHaptic(enabled, actionAccepted)) return
    // All three actions share the TextHandleMove pulse; a new constant needs a branch here.
    when (action) {
        ImportantActionHaptic.Send,
        ImportantActionHaptic.Save,
        ImportantActionHaptic.Connect,
        -> performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}

internal fun shouldPerformImportantActionHaptic(
    enabled: Boolean,
    actionAccepted: Boolean,
): Boolean = enabled && actionAccepted
