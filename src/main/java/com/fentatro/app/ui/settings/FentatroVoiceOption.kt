/*
 * Describes one selectable voice, including whether it needs a network connection.
 */
package com.fentatro.app.ui.settings

data class FentatroVoiceOption(
    val number: Int,
    val name: String,
    val title: String,
    val description: String,
    val networkConnectionRequired: Boolean,
)
