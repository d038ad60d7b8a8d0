/*
 * Shows what the chat composer is about to send: picked photos as square thumbnails and files as
 * name cards with upload progress. Each entry can be removed, and failed uploads can be retried.
 * ComposerAttachmentStrip flattens the state's primary and additional attachments and its
 * transfers into three lists. It lays them out in one horizontal row: photos first, then ready
 * files, then transfers. The small action classes each bind the view model and one item to a
 * single view-model call for the item content to use.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * A picked photo in the composer, with a remove button.
 */
@Composable
internal fun AttachedImagePreview(
    image: ChatImagePreview,
    privateModeEnabled: Boolean,
    onRemove: () -> Unit,
) {
    val colors = LocalErmColors.current
    // The image is cropped to fill the 64 dp square, and the clip rounds it together with the box.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.card),
    ) {
        AsyncImage(
            model = image.localUri,
            contentDescription = image.filename,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(64.dp),
        )
        // The 24 dp remove button sits over the thumbnail's top-right corner.
        IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
            // In private mode the spoken label leaves out the filename.
            Icon(
                Icons.Outlined.Close,
                contentDescription = if (privateModeEnabled) "Убрать фото" else "Убрать фото ${image.filename}",
                modifier = Modifier.size(16.dp),
                tint = colors.ink,
            )
        }
    }
}

/**
 * A picked file in the composer: name, type and upload state, with remove and, after a failed
 * upload, retry.
 */
@Composable
internal fun AttachedFilePreview(
    previewPresentation: ComposerFilePreviewPresentation,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)?,
) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.card)
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Width is capped at 180 dp, and a longer name is cut to one line with an ellipsis.
        Column(modifier = Modifier.widthIn(max = 180.dp)) {
            Text(
                text = previewPresentation.displayFilename,
                color = colors.ink,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With progress known, the line reads type, a dot and the percent, so a label PDF with
            // 42 becomes "PDF · 42%". With null progress only the type shows.
            Text(
                text = previewPresentation.uploadProgressPercent?.let { "${previewPresentation.typeLabel} · $it%" }
                    ?: previewPresentation.typeLabel,
                color = colors.inkMute,
                fontSize = 11.sp,
            )
        }
        // A retry button appears only when the caller passes a retry action.
        if (onRetry != null) {
            IconButton(onClick = onRetry) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Повторить загрузку", tint = colors.inkSoft)
            }
        }
        IconButton(onClick = onDismiss) {
            // The spoken label uses the full filename, while the card shows displayFilename.
            Icon(Icons.Outlined.Close, contentDescription = "Убрать ${previewPresentation.fullFilename}", tint = colors.inkSoft)
        }
    }
}

/**
 * Removes one picked photo.
 */
internal class ChatImagePreviewAction(
    private val viewModel: ChatViewModel,
    private val image: ChatImagePreview,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeImagePreview(image)
    }
}

/**
 * Removes the ready attachment; the id only keys the remembered action.
 */
internal class ChatFileDismissAction(
    private val viewModel: ChatViewModel,
    private val fileId: String,
) : () -> Unit {
    override fun invoke() {
        // removeAttachment takes no argument, so fileId is not passed on.
        viewModel.removeAttachment()
    }
}

/**
 * Removes one file that is uploading or failed.
 */
internal class ChatFileRemoveAction(
    private val viewModel: ChatViewModel,
    private val fileId: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeAttachmentTransfer(fileId)
    }
}

/**
 * Uploads one failed file again.
 */
internal class ChatFileRetryAction(
    private val viewModel: ChatViewModel,
    private val fileId: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryAttachment(fileId)
    }
}

/**
 * The composer's row of photos and files; the lazy item content classes render each entry.
 */
@Composable
internal fun ComposerAttachmentStrip(state: ChatUiState, viewModel: ChatViewModel) {
    // The primary attachment, when present, comes first, then the additional ones.
    val attachments = listOfNotNull(state.attachment) + state.additionalAttachments
    val images: List<Any?> = attachments.flatMap { it.imagePreviews }
    // Non-image attachments become pairs of identity key and presentation, and any attachment
    // whose presentation is null is dropped. The lists are typed Any? to suit the item content
    // classes.
    val readyFiles: List<Any?> = attachments
        .filter { !it.isImage }
        .mapNotNull { attachment ->
            composerFilePreviewPresentation(false, null, null, attachment.filename)?.let { attachment.identityKey() to it }
        }
    val transfers: List<Any?> = state.attachmentTransfers.map { it.id to composerFilePreviewPresentation(it) }
    // With nothing to show, the row is not composed at all, so it takes no space or padding.
    if (images.isEmpty() && readyFiles.isEmpty() && transfers.isEmpty()) return
    val imageContent = ChatImageItemContent(images, state, viewModel)
    val plainContent = PlainFileContent(readyFiles, viewModel)
    val transferContent = RetryableFileContent(transfers, viewModel)
    androidx.compose.foundation.lazy.LazyRow(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // No keys are given, so Compose keys these items by position. Each section passes its own
        // contentType function built from its list.
        items(images.size, contentType = ChatImageItemContentType({ "image" }, images)) { index -> imageContent(this, index) }
        items(readyFiles.size, contentType = PlainFileContentType({ "file" }, readyFiles)) { index -> plainContent(this, index) }
        items(transfers.size, contentType = RetryableFileContentType({ "transfer" }, transfers)) { index -> transferContent(this, index) }
    }
}
