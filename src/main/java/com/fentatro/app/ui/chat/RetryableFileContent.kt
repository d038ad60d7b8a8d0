/*
 * Draws a file preview at a lazy list index with a remove action, and adds a retry action only
 * when the presentation allows a retry.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class RetryableFileContent(
    private val items: List<Any?>,
    private val viewModel: ChatViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(_scope: LazyItemScope, index: Int) {
        val (fileId, presentation) = items[index] as Pair<String, ComposerFilePreviewPresentation>
        AttachedFilePreview(
            previewPresentation = presentation,
            onDismiss = remember(viewModel, fileId) { ChatFileRemoveAction(viewModel, fileId) },
            onRetry = if (presentation.retryAvailable) {
                remember(viewModel, fileId) { ChatFileRetryAction(viewModel, fileId) }
            } else {
                null
            }
        )
    }
}
