/*
 * Renders the media gallery from the view model's single state and sends each user action back to
 * it. galleryVisibleItems picks, filters and sorts the section's items. galleryContentState then
 * chooses between the grid and a message. mediaDisplayTitle supplies the title used for search,
 * tile descriptions and renaming. The selection lives only in this screen as a list of identity
 * keys, and it is cleared on each section change and after each bulk action. The viewer and the
 * rename, collection and empty-trash dialogs are shown while their local state holders are set.
 */
package com.fentatro.app.ui.media

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.data.media.mediaItemIdentityKey
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.domain.models.MediaSource
import com.fentatro.app.ui.chat.AndroidMediaStoreWriter
import com.fentatro.app.ui.chat.ChatMediaSaver
import com.fentatro.app.ui.chat.appOwnedMediaSource
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.components.TextFieldDialogProperties
import com.fentatro.app.ui.theme.LocalErmColors
import kotlinx.coroutines.launch

/**
 * The media gallery: sections (created, uploaded, trash), a search field, favourites and
 * collection filters, a sort order and a grid. A long press selects; selected items go to the
 * trash, are pinned, renamed or put in a collection, or in the trash are restored or deleted for
 * good. A tap opens the viewer. The trash keeps its files for a chosen number of days.
 */
@Composable
fun MediaGalleryScreen(
    onBack: () -> Unit,
    onReusePrompt: (String) -> Unit,
    onOpenSession: (String) -> Unit,
    viewModel: MediaGalleryViewModel = hiltViewModel(),
) {
    val colors = LocalErmColors.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds keys from mediaItemIdentityKey, not items or indices, so a selected item stays
    // selected when sorting, paging or filters move it. The header count is this list's size,
    // while actions use selectedItems, which holds only the keys whose items are visible.
    var selection by remember { mutableStateOf(emptyList<String>()) }
    // Index into items of the page the viewer shows. Null means the viewer is closed. Page changes
    // write back here, so a recomposition keeps the viewer on the current page.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    // Set together with viewerIndex from the bounds the tile click handler hands to its callback,
    // and passed to the viewer as originBounds.
    var viewerOrigin by remember { mutableStateOf<MediaViewerOriginBounds?>(null) }
    var confirmEmptyTrash by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var selectionMenu by remember { mutableStateOf(false) }
    var retentionMenu by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<MediaItem?>(null) }
    var collectionDialog by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from state. The grid, the selection lookup, the paging
    // check and the viewer all index this same list, so viewerIndex only has meaning against it.
    val items = galleryVisibleItems(state)
    val gridState = rememberLazyGridState()

    // Keys chosen in one section don't belong to another (the trash draws on a separate list), so
    // switching section drops the selection.
    LaunchedEffect(state.section) { selection = emptyList() }
    // Keyed on the message itself, so each new message relaunches the effect. consumeDeleteError
    // is called only after the toast is shown.
    LaunchedEffect(state.deleteError) {
        state.deleteError?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeDeleteError()
        }
    }
    // Asks for the next page when the last row comes into view.
    LaunchedEffect(gridState, items.size) {
        // The effect restarts when items.size changes, so the comparison uses the new size.
        // snapshotFlow emits only when the last visible index changes. Example: with 40 items, a
        // last visible index of 39 meets 39 >= 39 and asks for more. After 20 more arrive, index
        // 59 is the next trigger. Only the Generated section pages this way.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                if (last != null && last >= items.size - 1 && state.section == MediaSection.Generated) {
                    loadMoreMedia(viewModel::loadMore)
                }
            }
    }
    // Removes the item's key if it is present and adds it otherwise. The tap and long-press
    // handlers of every tile share this toggle.
    val toggleSelection: (MediaItem) -> Unit = { item ->
        val key = mediaItemIdentityKey(item)
        selection = if (key in selection) selection - key else selection + key
    }
    // The items behind the current keys, in display order. Every bulk action and menu entry acts
    // on this list, so a selected key whose item is filtered out is not acted on.
    val selectedItems = items.filter { mediaItemIdentityKey(it) in selection }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CanonicalBackButton(onBack)
            Text(
                text = if (selection.isEmpty()) "Медиа" else "Выбрано: ${selection.size}",
                modifier = Modifier.weight(1f),
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // With a selection, the header offers the section's bulk actions. Without one, it
            // offers emptying the trash when the trash has items, or the sort menu outside the
            // trash, and nothing in an empty trash.
            if (selection.isNotEmpty()) {
                if (state.section == MediaSection.Trash) {
                    // Each bulk action clears the selection right after calling the view model, so
                    // the header returns to its idle form without waiting for the new state.
                    TextButton(onClick = { viewModel.restoreFromTrash(selectedItems); selection = emptyList() }) {
                        Text("Восстановить")
                    }
                    TextButton(
                        onClick = { viewModel.deletePermanently(selectedItems); selection = emptyList() },
                        content = MediaGalleryScreenSingletons.deleteForeverLabel,
                    )
                } else {
                    TextButton(
                        onClick = { viewModel.moveToTrash(selectedItems); selection = emptyList() },
                        modifier = Modifier.testTag("media-move-to-trash"),
                        content = MediaGalleryScreenSingletons.trashButtonLabel,
                    )
                }
                TextButton(onClick = { selection = emptyList() }, content = MediaGalleryScreenSingletons.cancelButtonLabel)
                // The overflow menu (pin, rename, collection) is only for items outside the trash.
                // Trashed items can only be restored or deleted for good.
                if (state.section != MediaSection.Trash) {
                    Box {
                        IconButton(
                            onClick = { selectionMenu = true },
                            modifier = Modifier.semantics { contentDescription = "Ещё" },
                        ) {
                            Icon(Icons.Outlined.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(expanded = selectionMenu, onDismissRequest = { selectionMenu = false }) {
                            // One entry pins or unpins. If every selected item's url is pinned, it
                            // reads as unpin, otherwise as pin. Example: two selected, one pinned,
                            // gives the pin label. togglePinned receives the whole selection
                            // either way.
                            val allPinned = selectedItems.all { it.url in state.pinnedUrls }
                            DropdownMenuItem(
                                text = { Text(if (allPinned) "Открепить" else "Закрепить") },
                                onClick = { selectionMenu = false; viewModel.togglePinned(selectedItems); selection = emptyList() },
                            )
                            // Rename is offered only when exactly one visible item is selected.
                            // singleOrNull yields null for none or several.
                            selectedItems.singleOrNull()?.let { item ->
                                DropdownMenuItem(
                                    text = { Text("Переименовать") },
                                    onClick = { selectionMenu = false; renameTarget = item },
                                )
                            }
                            DropdownMenuItem(
                                text = MediaGalleryScreenSingletons.collectionLabel,
                                leadingIcon = MediaGalleryScreenSingletons.collectionsIcon,
                                onClick = { selectionMenu = false; collectionDialog = true },
                            )
                        }
                    }
                }
            } else if (state.section == MediaSection.Trash && state.trashItems.isNotEmpty()) {
                TextButton(onClick = { confirmEmptyTrash = true }, content = MediaGalleryScreenSingletons.clearLabel)
            } else if (state.section != MediaSection.Trash) {
                Box {
                    IconButton(
                        onClick = { sortMenu = true },
                        modifier = Modifier.semantics { contentDescription = state.sort.label },
                        content = MediaGalleryScreenSingletons.sortIcon,
                    )
                    DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                        MediaSort.entries.forEach { sort ->
                            DropdownMenuItem(text = { Text(sort.label) }, onClick = { sortMenu = false; viewModel.setSort(sort) })
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The section chips always show, in the trash too. The favourites and collection chips
            // only apply outside it.
            MediaSection.entries.forEach { section ->
                FilterChip(
                    selected = state.section == section,
                    onClick = { viewModel.setSection(section) },
                    label = { Text(section.label) },
                )
            }
            if (state.section != MediaSection.Trash) {
                FilterChip(
                    selected = state.favoritesOnly,
                    onClick = { viewModel.setFavoritesOnly(!state.favoritesOnly) },
                    label = MediaGalleryScreenSingletons.favoritesLabel,
                )
                // Collection names are the values of the url-to-collection map. They are made
                // distinct and sorted, so each name gets one chip in a steady order. Tapping the
                // active chip passes null, which clears the filter. Tapping any other chip passes
                // its name.
                state.collections.values.distinct().sorted().forEach { collection ->
                    FilterChip(
                        selected = state.collectionFilter == collection,
                        onClick = { viewModel.setCollectionFilter(collection.takeIf { state.collectionFilter != it }) },
                        label = { Text(collection) },
                        leadingIcon = MediaGalleryScreenSingletons.collectionsIcon,
                    )
                }
            }
        }
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::setQuery,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            placeholder = { Text("Поиск по медиа") },
            singleLine = true,
        )
        // In the trash, the retention note doubles as the button that opens the period menu.
        if (state.section == MediaSection.Trash) {
            Box {
                Text(
                    text = "Файлы удаляются навсегда через ${state.trashRetentionDays} дн.",
                    modifier = Modifier
                        .clickable { retentionMenu = true }
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = colors.inkMute,
                    fontSize = 12.sp,
                )
                DropdownMenu(expanded = retentionMenu, onDismissRequest = { retentionMenu = false }) {
                    // Only these listed periods can be chosen. The note above shows whatever
                    // trashRetentionDays currently holds.
                    TrashRetentionChoices.forEach { days ->
                        DropdownMenuItem(
                            text = { Text("$days дн.") },
                            onClick = { retentionMenu = false; viewModel.setTrashRetentionDays(days) },
                        )
                    }
                }
            }
        }
        // galleryContentState checks the visible list first, so items already shown stay on screen
        // even while a load runs or an error is set.
        when (galleryContentState(state, items)) {
            MediaGalleryContentState.Loading -> GalleryMessage("Загружаю медиа…")
            MediaGalleryContentState.Error -> Column(Modifier.padding(16.dp)) {
                // Generated and uploaded items keep separate error fields, so the message comes
                // from the one matching the section. orEmpty turns a null into no text.
                Text((if (state.section == MediaSection.Uploaded) state.uploadedError else state.error).orEmpty(), color = colors.red, fontSize = 14.sp)
                TextButton(onClick = viewModel::retry) { Text("Повторить") }
            }
            MediaGalleryContentState.GeneratedEmpty -> Column(Modifier.padding(16.dp)) {
                GalleryMessage("Здесь появятся созданные изображения и видео")
                // Uses the same prompt callback as the viewer's repeat action, here with an empty
                // prompt.
                TextButton(onClick = { onReusePrompt("") }, content = MediaGalleryScreenSingletons.createImageButton)
            }
            MediaGalleryContentState.UploadedEmpty -> GalleryMessage("Здесь появятся файлы, загруженные в чаты")
            MediaGalleryContentState.TrashEmpty -> GalleryMessage("Корзина пуста")
            MediaGalleryContentState.NoResults -> GalleryMessage("Ничего не найдено")
            MediaGalleryContentState.Content -> LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 110.dp),
                state = gridState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp)
                    .testTag("media-grid"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keyed by identity, so Compose keeps each tile's state and the scroll anchor when
                // sorting or paging shifts indices.
                itemsIndexed(items, key = { _, item -> mediaItemIdentityKey(item) }) { index, item ->
                    val selected = mediaItemIdentityKey(item) in selection
                    // The handler captures the selection, the toggle and the item, and its
                    // callback opens the viewer at this index with the given bounds. Remembering
                    // it under these keys keeps it current without a new one on each
                    // recomposition.
                    val onClick = remember(selection, item, index) {
                        MediaTileClickHandler(selection, toggleSelection, item) { _, bounds ->
                            viewerOrigin = bounds
                            viewerIndex = index
                        }
                    }
                    val onLongClick = remember(selection, item) { MediaTileSelectHandler(selection, toggleSelection, item) }
                    Box(
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.card)
                            .then(if (selected) Modifier.border(3.dp, colors.accent, RoundedCornerShape(10.dp)) else Modifier)
                            .combinedClickable(onClick = { onClick(null) }, onLongClick = onLongClick)
                            .testTag("media-tile"),
                    ) {
                        // Prefers the preview and falls back to the full url. The description is
                        // the same title that search and rename use.
                        GalleryAsyncImage(
                            rawUrl = item.previewUrl ?: item.url,
                            contentDescription = mediaDisplayTitle(item, state),
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Videos get a play glyph centred over their preview so they can be told
                        // apart from images in the grid.
                        if (item.kind == MediaKind.Video) {
                            Text(
                                text = "▶",
                                modifier = Modifier.align(Alignment.Center),
                                color = colors.paper,
                                fontSize = 22.sp,
                            )
                        }
                    }
                }
                // The loading row spans maxLineSpan, so it sits below the last tiles whatever the
                // column count.
                if (state.loadingMore) {
                    item(span = { GridItemSpan(maxLineSpan) }, content = MediaGalleryScreenSingletons.loadingItem)
                }
            }
        }
    }

    // The viewer gets the same visible list, so its page numbers and viewerIndex share indices.
    // Deleting from the viewer moves the item to the trash, or deletes it for good when already in
    // the trash, and then closes the viewer. Opening the chat does nothing for an item without a
    // sessionId. Replacing a video falls back to the caption when the edited prompt is blank.
    viewerIndex?.let { index ->
        MediaGalleryViewerDialog(
            items = items,
            initialIndex = index,
            originBounds = viewerOrigin,
            state = state,
            onDismiss = { viewerIndex = null },
            onPageChanged = { page -> viewerIndex = page },
            onSave = { item ->
                scope.launch {
                    // A new saver is built for each save from this context and its content
                    // resolver.
                    val saver = ChatMediaSaver(source = appOwnedMediaSource(context), writer = AndroidMediaStoreWriter(context.contentResolver))
                    // Runs in the screen's remembered coroutine scope, so a save still running
                    // when the screen leaves composition is cancelled.
                    saveMediaItems(listOf(item), context, saver)
                }
            },
            onShare = { item -> scope.launch { shareGalleryMedia(context, listOf(item)) } },
            onDelete = { item ->
                if (state.section == MediaSection.Trash) viewModel.deletePermanently(listOf(item)) else viewModel.moveToTrash(listOf(item))
                viewerIndex = null
            },
            onFavorite = { item -> viewModel.toggleFavorite(listOf(item)) },
            onCopyPrompt = { item -> clipboard.setText(AnnotatedString(item.caption.orEmpty())) },
            onRepeat = { item -> onReusePrompt(item.caption.orEmpty()) },
            onOpenChat = { item -> item.sessionId?.let(onOpenSession) },
            onReplaceVideo = { item, prompt -> onReusePrompt(prompt.ifBlank { item.caption.orEmpty() }) },
        )
    }

    // The field starts from the current display title and is seeded again when the target changes.
    // The trimmed text is sent. A blank title is accepted, and mediaDisplayTitle then falls back
    // to the caption or the kind.
    renameTarget?.let { item ->
        var title by remember(item) { mutableStateOf(mediaDisplayTitle(item, state)) }
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            text = { OutlinedTextField(value = title, onValueChange = { title = it }, label = MediaGalleryScreenSingletons.imageNameLabel) },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.rename(item, title.trim()); renameTarget = null; selection = emptyList() },
                    content = MediaGalleryScreenSingletons.saveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }, content = MediaGalleryScreenSingletons.cancelLabel) },
            properties = TextFieldDialogProperties,
        )
    }

    // The name starts empty each time the dialog opens, because its remembered state leaves
    // composition with the dialog. Done stays disabled until the name has non-space text, and the
    // trimmed name goes to the visible selected items.
    if (collectionDialog) {
        var collection by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { collectionDialog = false },
            text = {
                OutlinedTextField(value = collection, onValueChange = { collection = it }, label = MediaGalleryScreenSingletons.collectionNameLabel)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.moveToCollection(selectedItems, collection.trim())
                        collectionDialog = false
                        selection = emptyList()
                    },
                    enabled = collection.isNotBlank(),
                    content = MediaGalleryScreenSingletons.doneLabel,
                )
            },
            dismissButton = { TextButton(onClick = { collectionDialog = false }, content = MediaGalleryScreenSingletons.cancelConfirmLabel) },
            properties = TextFieldDialogProperties,
        )
    }

    // Emptying the trash always passes through this confirmation. The button that opens it shows
    // only when nothing is selected.
    if (confirmEmptyTrash) {
        AlertDialog(
            onDismissRequest = { confirmEmptyTrash = false },
            title = MediaGalleryScreenSingletons.clearTrashDialogTitle,
            text = { Text("Все файлы в корзине будут удалены навсегда.") },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.emptyTrash(); confirmEmptyTrash = false },
                    content = MediaGalleryScreenSingletons.clearLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmEmptyTrash = false }, content = MediaGalleryScreenSingletons.cancelDialogLabel)
            },
        )
    }
}

/** The retention periods the trash offers, in days. */
private val TrashRetentionChoices = listOf(7, 30, 90)

/**
 * The plain muted line used by every content state other than the grid and the error.
 */
@Composable
private fun GalleryMessage(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(16.dp),
        color = LocalErmColors.current.inkSoft,
        fontSize = 14.sp,
    )
}

/**
 * The title of a dialog about the trash; a destructive one is drawn in red.
 */
@Composable
internal fun TrashDialogTitle(text: String, destructive: Boolean) {
    val colors = LocalErmColors.current
    Text(text, color = if (destructive) colors.red else colors.ink, fontWeight = FontWeight.SemiBold)
}

/**
 * A renamed item shows its new title, else its caption, else its kind.
 */
internal fun mediaDisplayTitle(item: MediaItem, state: MediaGalleryUiState): String =
    state.customTitles[item.url]?.takeIf { it.isNotBlank() }
        ?: item.caption?.takeIf { it.isNotBlank() }
        ?: if (item.kind == MediaKind.Video) "Видео" else "Изображение"

/**
 * The items of the current section: trashed ones only in the trash, the others filtered by the
 * query, favourites, model, style and collection, and sorted.
 */
internal fun galleryVisibleItems(state: MediaGalleryUiState): List<MediaItem> {
    // The trash returns its list as it stands: no query, favourites, collection, pin or sort rule
    // is applied there.
    val base = when (state.section) {
        MediaSection.Trash -> return state.trashItems
        MediaSection.Generated -> state.items.filter { it.source == MediaSource.Generated }
        MediaSection.Uploaded -> state.items.filter { it.source == MediaSource.Uploaded }
    }
    // Trimmed, so a query of only spaces matches everything.
    val query = state.query.trim()
    // Items whose identity key is in trashedAtByItemKey, or whose url is in trashedChatAliasUrls,
    // are hidden from the live sections even though they remain in state.items. Each later filter
    // passes everything when its setting is empty, off or null. Search matches the display title,
    // ignoring case, so a renamed item is found by its new name.
    val filtered = base
        .filterNot { mediaItemIdentityKey(it) in state.trashedAtByItemKey || it.url in state.trashedChatAliasUrls }
        .filter { query.isEmpty() || mediaDisplayTitle(it, state).contains(query, ignoreCase = true) }
        .filter { !state.favoritesOnly || it.url in state.favoriteUrls }
        .filter { state.modelFilter == null || it.model == state.modelFilter }
        .filter { state.styleFilter == null || it.style == state.styleFilter }
        .filter { state.collectionFilter == null || state.collections[it.url] == state.collectionFilter }
    // Sorting a Boolean in descending order puts true first, so pinned items lead every sort.
    // sortedWith is stable, so ties keep their filtered order.
    val pinnedFirst = compareByDescending<MediaItem> { it.url in state.pinnedUrls }
    return when (state.sort) {
        // createdAt is compared as text, and a missing date counts as an empty string. An empty
        // string sorts lowest, so undated items come last in Newest and first in Oldest.
        MediaSort.Newest -> filtered.sortedWith(pinnedFirst.thenByDescending { it.createdAt.orEmpty() })
        MediaSort.Oldest -> filtered.sortedWith(pinnedFirst.thenBy { it.createdAt.orEmpty() })
        // Pinned items come first, then favourites, then the rest in filtered order.
        MediaSort.Favorites -> filtered.sortedWith(pinnedFirst.thenByDescending { it.url in state.favoriteUrls })
    }
}

/**
 * Which of loading, error, the three empty states, no results or the grid to show.
 */
internal fun galleryContentState(state: MediaGalleryUiState, visible: List<MediaItem>): MediaGalleryContentState = when {
    // Any visible item wins, so loading flags and errors only matter for an empty list. The order
    // below matters: an empty trash is reported before loading, loading before an error, and an
    // error before the filter check.
    visible.isNotEmpty() -> MediaGalleryContentState.Content
    state.section == MediaSection.Trash -> MediaGalleryContentState.TrashEmpty
    state.section == MediaSection.Generated && state.loading -> MediaGalleryContentState.Loading
    state.section == MediaSection.Uploaded && state.loadingUploaded -> MediaGalleryContentState.Loading
    state.section == MediaSection.Generated && state.error != null -> MediaGalleryContentState.Error
    state.section == MediaSection.Uploaded && state.uploadedError != null -> MediaGalleryContentState.Error
    // An empty result while a query, favourites or a collection filter is active is reported as no
    // results rather than as an empty section.
    state.query.isNotBlank() || state.favoritesOnly || state.collectionFilter != null -> MediaGalleryContentState.NoResults
    // Only Uploaded can reach the else branch, because the trash returned earlier.
    state.section == MediaSection.Generated -> MediaGalleryContentState.GeneratedEmpty
    else -> MediaGalleryContentState.UploadedEmpty
}
