/*
 * Holds a single horizontal inset value measured in density-independent pixels.
 */
package com.fentatro.app.ui.chat

data class PinnedMessageShelfControlPolicy(
    val horizontalInsetDp: Float
)
