package com.fentatro.app.ui.chat

/**
 * Гард повторного открытия popup'а тапом по anchor-control'у: если с момента
 * последнего dismiss'а прошло меньше `reopenGuardWindowMs`, tap по anchor'у
 * игнорируется и popup остаётся закрытым.
 */
internal class PopupAnchorTapGuard(
    private val clock: () -> Long,
    private val reopenGuardWindowMs: Long = 250L,
) {
    private var lastPopupDismissAt: Long? = null

    fun recordPopupDismiss() {
        lastPopupDismissAt = clock()
    }

    fun nextExpandedOnAnchorTap(currentlyExpanded: Boolean): Boolean {
        // A tap on an open popup always closes it.
        if (currentlyExpanded) return false
        val dismissAt = lastPopupDismissAt
        // With a 250ms window, a dismiss at 1000 and a tap at 1200 keep the popup closed, while a
        // tap at 1250 opens it.
        if (dismissAt != null && clock() - dismissAt < reopenGuardWindowMs) {
            return currentlyExpanded // тот же tap, что закрыл popup → коалесцируем
        }
        return true
    }
}
