/*
 * Keeps only the late-registered URIs that point at durable cached chat documents, in their
 * original order.
 */
package com.fentatro.app.ui.chat

private suspend fun durableRegistrations(
    lateRegistrationUris: Set<String>,
    viewModel: ChatViewModel,
): Set<String> = lateRegistrationUris
    .filterTo(linkedSetOf()) { uri -> isDurableCachedChatDocument(viewModel.context, uri) }
