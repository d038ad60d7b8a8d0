/*
 * Holds a citation's page, label, optional source and text range.
 */
package com.fentatro.app.ui.chat

import kotlin.ranges.IntRange

data class ChatPdfCitation(
    val page: Int,
    val label: String,
    val source: ChatPdfCitationSource? = null,
    val textRange: IntRange? = null
)
