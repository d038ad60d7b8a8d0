/*
 * Identifies the chat document the PDF viewer opens and its first page.
 */
package com.fentatro.app.ui.chat

internal data class ChatPdfViewerRequest(
    val fileId: String?,
    val filename: String,
    val initialPage: Int = 1,
    val sourceUrl: String? = null,
) {
    /**
     * Joins the fields with "|", with a null id or URL becoming empty; for example, a null id,
     * filename "a.pdf" and a null URL give "||a.pdf".
     */
    val documentIdentity: String
        get() = "${fileId.orEmpty()}|${sourceUrl.orEmpty()}|$filename"
}
