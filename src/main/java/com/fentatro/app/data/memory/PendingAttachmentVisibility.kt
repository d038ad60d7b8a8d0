/*
 * Three outcomes for whether a pending attachment can be seen.
 */
package com.fentatro.app.data.memory

enum class PendingAttachmentVisibility {
    Visible,
    Missing,
    Indeterminate,
}
