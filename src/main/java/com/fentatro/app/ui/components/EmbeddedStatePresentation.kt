/*
 * Immutable value pairing an embedded state's kind with its title and optional message.
 */
package com.fentatro.app.ui.components

data class EmbeddedStatePresentation(
    val kind: EmbeddedStateKind,
    val title: String,
    val message: String? = null,
)
