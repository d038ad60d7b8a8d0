/*
 * Pairs a lazy list item index with the offset to scroll to within that item.
 */
package com.fentatro.app.ui.chat

data class ChatScrollTarget(
    val lazyItemIndex: Int,
    val scrollOffset: Int,
)
