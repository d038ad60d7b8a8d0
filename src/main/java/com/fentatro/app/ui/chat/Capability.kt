/*
 * Bundles an icon, title, description and prompt text describing one capability.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.ui.components.FlowIconKind

internal data class Capability(
    val icon: FlowIconKind,
    val title: String,
    val description: String,
    val prompt: String
)
