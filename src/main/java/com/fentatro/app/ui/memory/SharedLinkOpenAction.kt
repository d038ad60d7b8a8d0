/*
 * Binds one shared chat link to an open callback, so it can serve as a no-argument click handler.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.SharedChatLink

private class SharedLinkOpenAction(
    private val onOpen: (SharedChatLink) -> Unit,
    private val link: SharedChatLink,
) : () -> Unit {
    override fun invoke() {
        onOpen(link)
    }
}
