/*
 * Carries only what a state card displays: kind, title and an optional message.
 */
package com.fentatro.app.ui.components

data class ActionStatePresentation(
    val kind: ActionStateKind,
    val title: String,
    val message: String? = null
)
