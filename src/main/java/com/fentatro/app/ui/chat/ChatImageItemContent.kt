/*
 * Draws the image preview at a lazy list index with the private-mode flag and a remove action for
 * that image.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ChatImageItemContent(
    private val items: List<Any?>,
    private val state: ChatUiState,
    private val viewModel: ChatViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(_scope: LazyItemScope, index: Int) {
        val image = items[index] as ChatImagePreview
        AttachedImagePreview(
            image = image,
            privateModeEnabled = state.privateModeEnabled,
            onRemove = remember(viewModel, image) { ChatImagePreviewAction(viewModel, image) }
        )
    }
}
