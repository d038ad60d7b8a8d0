/*
 * Three display states: Hidden, Collapsed or Expanded.
 */
package com.fentatro.app.ui.chat

internal enum class SourcesDisclosure {
    Hidden,
    Collapsed,
    Expanded,
}
