/*
 * Binds one shared chat link to a share callback, so it can serve as a no-argument click handler.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.SharedChatLink

private class SharedLinkShareAction(
    private val onShare: (SharedChatLink) -> Unit,
    private val link: SharedChatLink,
) : () -> Unit {
    override fun invoke() {
        onShare(link)
    }
}
