/*
 * Column alignment for table cells: start, center or end.
 */
package com.fentatro.app.ui.chat

enum class MarkdownTableAlignment {
    Start,
    Center,
    End,
}
