/*
 * Sealed set of four block kinds: plain markdown text, code, a table, or a plot.
 */
package com.fentatro.app.ui.chat

sealed interface MarkdownBlock {
    data class Text(val markdown: String) : MarkdownBlock
    /**
     * Holds the declared language string, which may be null, beside a separate non-null
     * CodeLanguage value.
     */
    data class Code(
        val code: String,
        val declaredLanguage: String?,
        val language: CodeLanguage,
    ) : MarkdownBlock

    data class Table(
        val headers: List<String>,
        val rows: List<List<String>>,
        val alignments: List<MarkdownTableAlignment>,
    ) : MarkdownBlock

    data class Plot(val spec: MathPlotSpec) : MarkdownBlock
}
