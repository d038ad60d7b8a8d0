/*
 * Shows a generated video in a full-screen dialog, with save, share and a prompt field that asks
 * for a replacement. A LaunchedEffect prepares a playback source from the URL, and a VideoView
 * inside AndroidView plays it once it is ready. The prepared source is also held in an
 * AtomicReference that a DisposableEffect hands over when the URL changes or the viewer leaves. A
 * lifecycle observer pauses the view on pause. Most local state is keyed on the URL, so a new
 * video starts over with fresh load, save, share and prompt state.
 */
package com.fentatro.app.ui.chat

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fentatro.app.ui.media.FullscreenMediaSystemBars
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Content of the replace button; the RowScope receiver fits Button's content slot.
 */
private val ReplaceButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Заменить", fontWeight = FontWeight.Bold)
}

/**
 * A generated video full screen: it plays, saves to the gallery, is shared, and can be asked for
 * again with an edited prompt, which replaces it.
 */
@Composable
internal fun GeneratedVideoViewer(
    url: String,
    prompt: String,
    onDismiss: () -> Unit,
    onReplace: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Filled in by the AndroidView factory, so the lifecycle observer can pause the same view.
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    // Holds the latest prepared source outside Compose state, for the disposable below; it is
    // keyed on the URL, like the other load state.
    val preparedOwner = remember(url) { AtomicReference<PreparedVideoPlaybackSource?>(null) }
    var prepared by remember(url) { mutableStateOf<PreparedVideoPlaybackSource?>(null) }
    // The retry button bumps this key, which restarts the load effect for the same URL.
    var loadAttempt by remember(url) { mutableStateOf(0) }
    var loadFailed by remember(url) { mutableStateOf(false) }
    // Kept as MutableState objects, not delegates, because saveVideo and shareVideo receive them
    // to update from their coroutines.
    val saveState = remember(url) { mutableStateOf(ChatMediaSaveState.Idle) }
    val sharing = remember(url) { mutableStateOf(false) }
    // Starts from the given prompt and resets when the URL changes.
    var editedPrompt by remember(url) { mutableStateOf(prompt) }
    // The saver reads the media through appOwnedMediaSource and writes it through the MediaStore
    // content resolver.
    val saver = remember(context) {
        ChatMediaSaver(
            source = appOwnedMediaSource(context),
            writer = AndroidMediaStoreWriter(context.contentResolver),
        )
    }
    // Returns a function that runs its block once saving is allowed; a denial marks the save as
    // failed.
    val requestSave = rememberMediaSavePermissionGate(
        onDenied = { saveState.value = ChatMediaSaveState.Error },
    )
    // Each run clears the error, then prepares the source. Any exception from preparing becomes
    // null, and the owner is set before the state, so the disposable sees the same value the UI
    // shows.
    LaunchedEffect(url, loadAttempt) {
        loadFailed = false
        val source = runCatching { prepareVideoPlaybackSource(context, url) }.getOrNull()
        preparedOwner.set(source)
        prepared = source
        loadFailed = source == null
    }
    // Keyed on the URL, so the disposable gets the owner for each video as the video changes.
    DisposableEffect(url) { PreparedVideoSourceDisposable(preparedOwner) }
    // Only ON_PAUSE is handled; playback is not resumed on resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) videoView.value?.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VideoViewLifecycleDisposable(lifecycleOwner, observer, videoView)
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullscreenMediaSystemBars()
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The AndroidView is composed only once a source is prepared.
            prepared?.let { source ->
                AndroidView(
                    factory = { viewContext -> VideoView(viewContext).also { videoView.value = it } },
                    update = { view ->
                        if (view.tag != source.value) {
                            view.tag = source.value
                            view.setVideoURI(Uri.parse(source.value))
                            view.start()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                )
            }
            // Shown when preparing failed or threw; the retry button bumps loadAttempt.
            if (loadFailed) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Не удалось загрузить видео", color = Color.White)
                    TextButton(onClick = { loadAttempt++ }) { Text("Повторить", color = Color.White) }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss) { Text("Закрыть", color = Color.White) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    MediaSaveButton(
                        state = saveState.value,
                        onClick = {
                            if (saveState.value != ChatMediaSaveState.Saving && saveState.value != ChatMediaSaveState.Saved) {
                                // Saving is set only inside the gate, once it lets the save go
                                // ahead, before the coroutine starts.
                                requestSave {
                                    saveState.value = ChatMediaSaveState.Saving
                                    scope.launch { saveVideo(saver, url, saveState) }
                                }
                            }
                        },
                    )
                    TextButton(
                        onClick = {
                            if (!sharing.value) {
                                sharing.value = true
                                scope.launch { shareVideo(context, url, sharing) }
                            }
                        },
                    ) { Text("Поделиться", color = Color.White) }
                }
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = editedPrompt,
                    onValueChange = { editedPrompt = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                )
                // Disabled while the prompt is blank; onReplace receives the edited text as typed,
                // without trimming.
                Button(
                    onClick = { onReplace(editedPrompt) },
                    enabled = editedPrompt.isNotBlank(),
                    modifier = Modifier.align(Alignment.End),
                    content = ReplaceButtonLabel,
                )
            }
        }
    }
}
