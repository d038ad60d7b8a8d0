/*
 * Binds one shared chat link to a copy callback, so it can serve as a no-argument click handler.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.SharedChatLink

private class SharedLinkCopyAction(
    private val onCopy: (SharedChatLink) -> Unit,
    private val link: SharedChatLink,
) : () -> Unit {
    override fun invoke() {
        onCopy(link)
    }
}
