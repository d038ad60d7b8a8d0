/*
 * Exposes the view model's handleBackgroundLeaseExpired as a bound callback that takes no
 * arguments.
 */
package com.fentatro.app.ui.chat

private fun backgroundLeaseExpiredReference(receiver: ChatViewModel): () -> Unit =
    receiver::handleBackgroundLeaseExpired
