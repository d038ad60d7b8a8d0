/*
 * Bundles rendered markdown and plain text with the typed feature payload.
 */
package com.fentatro.app.data.features

data class DecodedChatFeatureResponse(
    val visibleMarkdown: String,
    val plainText: String,
    val payload: ChatFeaturePayload,
) {
    /**
     * Read from the payload on every access, so it always matches it.
     */
    val kind: ChatFeatureKind get() = payload.kind
}
