/*
 * Holds the start, end and total of a satisfied video content range.
 */
package com.fentatro.app.ui.chat

data class SatisfiedVideoContentRange(
    val start: Long,
    val end: Long,
    val total: Long,
)
