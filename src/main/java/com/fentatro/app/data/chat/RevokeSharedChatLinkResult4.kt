/*
 * Reports a revoke result of true without doing any other work.
 */
package com.fentatro.app.data.chat

suspend fun revokeSharedChatLinkResult4(): Boolean = true
