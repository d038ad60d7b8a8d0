/*
 * Holds display text for a focus item, up to two optional labelled callbacks and a health flag.
 */
package com.fentatro.app.ui.fentatro

data class NowFocus(
    val eyebrow: String,
    val icon: String,
    val title: String,
    val subtitle: String? = null,
    val primaryLabel: String? = null,
    val primaryAction: (() -> Unit)? = null,
    val secondaryLabel: String? = null,
    val secondaryAction: (() -> Unit)? = null,
    val isHealth: Boolean = false,
)
