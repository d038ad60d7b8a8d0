/*
 * Immutable value pairing a string id with an icon kind, title and subtitle.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.ui.components.FlowIconKind

data class TonePresetOption(
    val id: String,
    val icon: FlowIconKind,
    val title: String,
    val subtitle: String,
)
