/*
 * Draws a file preview at a lazy list index from a file ID and presentation pair, with a dismiss
 * action and no retry.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PlainFileContent(
    private val items: List<Any?>,
    private val viewModel: ChatViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(_scope: LazyItemScope, index: Int) {
        val (fileId, presentation) = items[index] as Pair<String, ComposerFilePreviewPresentation>
        AttachedFilePreview(
            previewPresentation = presentation,
            onDismiss = remember(viewModel, fileId) { ChatFileDismissAction(viewModel, fileId) },
            onRetry = null
        )
    }
}
