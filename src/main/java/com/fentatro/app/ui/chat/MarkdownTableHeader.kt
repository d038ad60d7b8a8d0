/*
 * File-private pairing of table header cells with their column alignments.
 */
package com.fentatro.app.ui.chat

private data class MarkdownTableHeader(
    val cells: List<String>,
    val alignments: List<MarkdownTableAlignment>,
)
