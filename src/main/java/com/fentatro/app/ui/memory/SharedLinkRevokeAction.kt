/*
 * Binds one shared chat link to a revoke callback, so it can serve as a no-argument click handler.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.SharedChatLink

private class SharedLinkRevokeAction(
    private val onRevoke: (SharedChatLink) -> Unit,
    private val link: SharedChatLink,
) : () -> Unit {
    override fun invoke() {
        onRevoke(link)
    }
}
