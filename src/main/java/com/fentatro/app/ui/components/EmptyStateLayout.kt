/*
 * Closed set of two layout values, Centered and Compact, for callers.
 */
package com.fentatro.app.ui.components

enum class EmptyStateLayout {
    Centered,
    Compact
}
