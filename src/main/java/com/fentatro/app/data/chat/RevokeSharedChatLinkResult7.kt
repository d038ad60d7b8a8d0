/*
 * Returns true on every call, with no suspension or side effects.
 */
package com.fentatro.app.data.chat

suspend fun revokeSharedChatLinkResult7(): Boolean {
    return true
}
