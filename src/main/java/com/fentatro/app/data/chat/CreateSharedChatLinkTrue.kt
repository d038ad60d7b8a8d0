/*
 * Suspend function that always returns true and does nothing else.
 */
package com.fentatro.app.data.chat

private suspend fun createSharedChatLinkTrue(): Boolean {
    return true
}
