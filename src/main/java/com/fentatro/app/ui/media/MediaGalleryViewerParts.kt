/*
 * Builds the viewer's pages and chrome. Each page is either a video player or a zoomable image. A
 * translucent top bar holds back and action buttons, an overflow menu lists the item's actions,
 * and a bottom sheet shows and edits the title and prompt. Everything reports back through
 * callbacks: pages report gesture locks and halo colours, the menu reports when it is open, and
 * the sheet reports expansion and title edits. The new-video prompt and the expanded caption are
 * remembered per url, so moving to another item resets them.
 */
package com.fentatro.app.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.ui.components.TextFieldDialogProperties

/** The backdrop behind the viewer pages. */
internal val MediaViewerScrimColor = Color.Black

/** The clip of the pager while it grows out of a grid tile; the tiles use the same radius. */
internal val MediaGalleryGridSmoothShape = RoundedCornerShape(10.dp)

/** Tints of the viewer's icons. */
internal object FentatroIconTint {
    val Favorite = Color(0xFFFF5A6E)
}

/**
 * One viewer page: a zoomable image or the video player. pageStates keeps the images' halo
 * colours by url.
 */
@Composable
internal fun MediaGalleryPage(
    item: MediaItem,
    pageStates: SnapshotStateMap<Any?, Any?>,
    reduceAnimations: Boolean,
    transitionProgress: Float,
    isActive: Boolean,
    onDismissRequest: () -> Unit,
    onTransformActiveChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
) {
    // Every kind other than Video, images included, goes to the zoomable image. Both pages report
    // gesture locks through onTransformActiveChanged. Only the image page gets the tap callback
    // and reports halo colours, which land in pageStates under the url the image passes. That map
    // belongs to the caller, so the colours outlive this page's composition.
    when (item.kind) {
        MediaKind.Video -> GalleryVideoPage(
            item = item,
            activePage = isActive,
            onTransformLockChange = onTransformActiveChanged,
            modifier = Modifier.fillMaxSize(),
        )
        else -> ZoomableGalleryImage(
            item = item,
            activePage = isActive,
            maxScale = MediaViewerMaxZoom,
            onTransformLockChange = onTransformActiveChanged,
            onClick = onTap,
            onHaloColors = { url, colors -> pageStates[url] = colors },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * The viewer's top bar on a dark gradient: back, the leading actions, the title and the trailing
 * actions.
 */
@Composable
internal fun GlassTopBar(
    title: String,
    onBack: () -> Unit,
    startActions: @Composable RowScope.() -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // The fill is applied before statusBarsPadding, so the 45% black also covers the status bar
    // area behind the back button and title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.45f))
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlassIconButton(onClick = onBack, contentDescription = "Назад") {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, tint = Color.White)
        }
        // Leading actions sit between back and the title, trailing ones after it. The title takes
        // the remaining width on one line and ends in an ellipsis when too long.
        startActions()
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            color = Color.White,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/**
 * A round translucent icon button for the viewer chrome.
 */
@Composable
internal fun GlassIconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The button is clipped to a circle before the 12% white fill, so the fill is round. The label
    // is set through semantics because the icons passed in here carry a null description.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.12f))
            .semantics { this.contentDescription = contentDescription },
        content = content,
    )
}

/**
 * The viewer's overflow menu: save, share, copy and repeat the prompt, show the description, open
 * the chat, make a new video from a prompt, and delete.
 */
@Composable
internal fun MediaOverflowActionsMenu(
    item: MediaItem,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onCopyPrompt: () -> Unit,
    onRepeat: () -> Unit,
    onShowDescription: () -> Unit,
    onInteractionLockedChanged: (Boolean) -> Unit,
    onOpenChat: () -> Unit,
    onReplaceVideo: (String) -> Unit,
    onDelete: () -> Unit,
    requestDismiss: () -> Unit,
) {
    // expanded is not keyed on the item, while replacePrompt is keyed on its url, so moving to
    // another item drops a pending new-video dialog.
    var expanded by remember { mutableStateOf(false) }
    var replacePrompt by remember(item.url) { mutableStateOf<String?>(null) }
    // Every open and close goes through here, so onInteractionLockedChanged always receives the
    // menu's current open state.
    val setExpanded = { value: Boolean ->
        expanded = value
        onInteractionLockedChanged(value)
    }
    Box {
        GlassIconButton(onClick = { setExpanded(true) }, contentDescription = "Ещё") {
            Icon(Icons.Outlined.MoreVert, contentDescription = null, tint = Color.White)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { setExpanded(false) }) {
            DropdownMenuItem(text = { Text("Сохранить") }, onClick = { setExpanded(false); onSave() })
            DropdownMenuItem(text = { Text("Поделиться") }, onClick = { setExpanded(false); onShare() })
            // Copy and repeat need a prompt, so they show only when the caption has non-space
            // text.
            if (!item.caption.isNullOrBlank()) {
                DropdownMenuItem(text = { Text("Копировать запрос") }, onClick = { setExpanded(false); onCopyPrompt() })
                // Repeat and open chat also call requestDismiss and leave the viewer after handing
                // off. Save, share, copy, description and delete do not call it.
                DropdownMenuItem(text = { Text("Повторить запрос") }, onClick = { setExpanded(false); onRepeat(); requestDismiss() })
            }
            DropdownMenuItem(text = { Text("Описание") }, onClick = { setExpanded(false); onShowDescription() })
            if (item.sessionId != null) {
                DropdownMenuItem(text = { Text("Открыть чат") }, onClick = { setExpanded(false); onOpenChat(); requestDismiss() })
            }
            // For videos, opens the prompt dialog seeded with the caption, or with empty text when
            // there is none.
            if (item.kind == MediaKind.Video) {
                DropdownMenuItem(
                    text = { Text("Новое видео по запросу") },
                    onClick = { setExpanded(false); replacePrompt = item.caption.orEmpty() },
                )
            }
            DropdownMenuItem(text = { Text("Удалить") }, onClick = { setExpanded(false); onDelete() })
        }
    }
    // Shown while replacePrompt is non-null, and each edit rewrites it. Create sends the edited
    // text and dismisses the viewer. Cancel only clears the prompt.
    replacePrompt?.let { prompt ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { replacePrompt = null },
            title = { Text("Новое видео") },
            text = { OutlinedTextField(value = prompt, onValueChange = { replacePrompt = it }) },
            confirmButton = {
                TextButton(onClick = { replacePrompt = null; onReplaceVideo(prompt); requestDismiss() }) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { replacePrompt = null }) { Text("Отмена") } },
            properties = TextFieldDialogProperties,
        )
    }
}

/**
 * The description under the viewer: the editable title and the prompt, with copy. Tapping the
 * prompt expands it.
 */
@Composable
internal fun MediaViewerBottomDetailsSheet(
    visible: Boolean,
    item: MediaItem,
    title: String,
    animateOnShow: Boolean,
    onCopy: () -> Unit,
    onAnimateTitleChange: Boolean,
    onExpandedChanged: (Boolean) -> Unit,
    onTitleChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by url, so each item's caption opens collapsed.
    var expanded by remember(item.url) { mutableStateOf(false) }
    // The title field shows whenever the sheet is visible. The caption with its buttons shows only
    // when the caption is not blank.
    AnimatedVisibility(visible = visible, modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(16.dp),
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = onTitleChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                singleLine = true,
            )
            // Collapsed, the caption shows at most three lines ending in an ellipsis. Expanded,
            // there is no line limit.
            item.caption?.takeIf { it.isNotBlank() }?.let { caption ->
                Text(
                    text = caption,
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    maxLines = if (expanded) Int.MAX_VALUE else 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Row {
                    // Flips the flag first, then reports the new value to the caller.
                    TextButton(onClick = { expanded = !expanded; onExpandedChanged(expanded) }) {
                        Text(if (expanded) "Свернуть" else "Подробнее", color = Color.White)
                    }
                    TextButton(onClick = onCopy) { Text("Копировать", color = Color.White) }
                }
            }
        }
    }
}
