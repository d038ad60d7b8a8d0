/*
 * Pairs a chip's visible label with the text it prefills.
 */
package com.fentatro.app.ui.chat

data class FollowUpChip(
    val label: String,
    val prefill: String,
)
