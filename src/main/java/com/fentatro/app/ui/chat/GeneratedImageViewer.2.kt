/*
 * Shows a generated image in a fullscreen dialog that supports pinch zoom, panning and double-tap
 * zoom, with a top row holding close, save, an optional delete and share. Tapping the image
 * toggles the controls. An effect watches the zoom scale and hides the controls after five idle
 * seconds; it restarts whenever visibility, the entrance, sharing, saving or touch exploration
 * change. Turning touch exploration on forces the controls visible and turns the auto-hide off.
 * Save and share both use displayUrl, the URL the image actually loaded. Share reloads the image
 * through Coil on the IO dispatcher, writes a JPEG to the cache and opens a chooser through a
 * FileProvider URI.
 */
package com.fentatro.app.ui.chat

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.accessibility.AccessibilityManager
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.fentatro.app.ui.media.FullscreenMediaStatusBarProtection
import com.fentatro.app.ui.media.FullscreenMediaSystemBars
import com.fentatro.app.ui.media.GalleryAsyncImage
import com.fentatro.app.ui.media.ImageHaloColors
import com.fentatro.app.ui.media.imageColorHalo
import com.fentatro.app.ui.media.imageHaloColorsOrNull
import com.fentatro.app.ui.media.shouldAutoHideMediaViewerControls
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.ImportantActionHaptic
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.performImportantActionHaptic
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

@Composable
fun GeneratedImageFullscreenDialog(
    url: String,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    privateImage: Boolean = false,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Zoom and pan are remembered without a url key, so they carry over when the url changes. The
    // save state, halo, controls and entrance below are keyed on url and reset instead.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Guards against starting a second share while one is running. It is cleared once the share
    // coroutine finishes, whether it succeeded or failed.
    var shareInFlight by remember { mutableStateOf(false) }
    var saveState by remember(url) { mutableStateOf(ChatMediaSaveState.Idle) }
    // Starts as url and is replaced by whichever candidate the image reports as loaded. Save and
    // share read this value, not the url parameter.
    var displayUrl by remember(url) { mutableStateOf(url) }
    var halo by remember(url) { mutableStateOf<ImageHaloColors?>(null) }
    // Makes the halo be taken from the first successful load only, even when that load yields null
    // colors, so later successes do not recompute it.
    var haloResolved by remember(url) { mutableStateOf(false) }
    var controlsVisible by remember(url) { mutableStateOf(true) }
    // getSystemService may return null. The touch exploration state and the listener below both
    // handle that case.
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    var touchExplorationEnabled by remember(accessibilityManager) {
        mutableStateOf(
            accessibilityManager?.isTouchExplorationEnabled() == true,
        )
    }
    // Keeps touchExplorationEnabled current for as long as this manager is in use and unregisters
    // the listener on dispose. A null manager still needs an empty onDispose, because the effect
    // must return a dispose result.
    androidx.compose.runtime.DisposableEffect(accessibilityManager) {
        if (accessibilityManager == null) {
            onDispose {}
        } else {
            val listener = AccessibilityManager
                .TouchExplorationStateChangeListener { enabled ->
                    touchExplorationEnabled = enabled
                }
            accessibilityManager.addTouchExplorationStateChangeListener(listener)
            onDispose {
                accessibilityManager.removeTouchExplorationStateChangeListener(listener)
            }
        }
    }
    val reduceAnimations = LocalReduceAnimations.current
    // With reduced animations, entered starts true and the content shows at full alpha with no
    // fade. Otherwise it starts false, and the effect flips it after the first composition, which
    // animates contentAlpha from 0 to 1.
    var entered by remember(url) { mutableStateOf(reduceAnimations) }
    LaunchedEffect(url) {
        entered = true
    }
    // Turning touch exploration on forces the controls visible. Turning it off leaves whatever
    // visibility they already had.
    LaunchedEffect(touchExplorationEnabled) {
        controlsVisible = generatedImageViewerControlsVisibilityForAccessibility(
            controlsVisible = controlsVisible,
            touchExplorationEnabled = touchExplorationEnabled,
        )
    }
    // Hide the controls after a pause once the viewer is idle.
    LaunchedEffect(
        controlsVisible,
        entered,
        shareInFlight,
        saveState,
        touchExplorationEnabled,
    ) {
        // collectLatest cancels a pending delay whenever scale changes. For example, zooming to
        // 1.5 locks interaction and so cancels the hide. A change to any effect key restarts the
        // whole collection, which restarts the five-second wait.
        snapshotFlow { scale }.collectLatest { currentScale ->
            if (
                shouldAutoHideGeneratedImageViewerControls(
                    controlsVisible = controlsVisible,
                    contentReady = entered,
                    interactionLocked = generatedImageViewerInteractionLocked(
                        scale = currentScale,
                        sharing = shareInFlight,
                        saveState = saveState,
                    ),
                    touchExplorationEnabled = touchExplorationEnabled,
                )
            ) {
                delay(5_000L)
                controlsVisible = false
            }
        }
    }
    // Runs the entrance. It drives the image fade and pulse, the halo and the control row's
    // slide-in. With reduced animations the duration comes from
    // motionDurationMillis(reduceAnimations, 180).
    val contentAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 180),
            easing = FentatroMotion.standardEasing,
        ),
        label = "generatedImageViewerEntrance",
    )
    // derivedStateOf makes readers recompose only when the Boolean flips, not on every zoom or pan
    // frame.
    val needsGraphicsLayer by remember(url) {
        derivedStateOf {
            generatedImageViewerNeedsGraphicsLayer(
                scale = scale,
                offsetX = offsetX,
                offsetY = offsetY,
                entranceProgress = contentAlpha,
            )
        }
    }
    // The saver is rebuilt only when the context changes. Its save returns a Boolean that becomes
    // Saved or Error.
    val saver = remember(context) {
        ChatMediaSaver(
            source = appOwnedMediaSource(context),
            writer = AndroidMediaStoreWriter(context.contentResolver),
        )
    }
    // A denied permission shows the Error state. The block for a granted permission is passed in
    // at click time.
    val requestSave = rememberMediaSavePermissionGate(
        onDenied = { saveState = ChatMediaSaveState.Error },
    )
    // Clicks outside do not close the dialog. The back press still reaches onDismiss through
    // onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullscreenMediaSystemBars()
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .imageColorHalo(halo) { contentAlpha },
            contentAlignment = Alignment.TopStart,
        ) {
            // Leaves the layer off while the image is at identity: scale 1, no offset and the
            // entrance finished.
            val transformedContentModifier = if (needsGraphicsLayer) {
                Modifier.graphicsLayer {
                    // Slight scale-up while the entrance fades in.
                    val pulse = 0.965f + 0.035f * contentAlpha
                    scaleX = scale * pulse
                    scaleY = scale * pulse
                    translationX = offsetX
                    translationY = offsetY
                    alpha = contentAlpha
                }
            } else {
                Modifier
            }
            GalleryAsyncImage(
                rawUrl = url,
                contentDescription = "Изображение",
                contentScale = ContentScale.Fit,
                onSuccess = { result ->
                    if (!haloResolved) {
                        // Halo colors come from the loaded drawable and may be null, in which case
                        // no halo color is applied.
                        halo = result.result.drawable.imageHaloColorsOrNull()
                        haloResolved = true
                    }
                },
                onCandidateLoaded = { displayUrl = it },
                bypassCache = privateImage,
                modifier = Modifier
                    .fillMaxSize()
                    .then(transformedContentModifier)
                    .pointerInput(Unit) {
                        // Each gesture frame multiplies scale by the pinch factor and adds the pan
                        // delta to the offsets. Keyed on Unit, this detector is not restarted when
                        // the url changes.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale *= zoom
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    }
                    .pointerInput(url) {
                        detectTapGestures(
                            onTap = {
                                controlsVisible = !controlsVisible
                            },
                            onDoubleTap = {
                                if (scale > 1.05f) {
                                    scale = 1f; offsetX = 0f; offsetY = 0f
                                } else {
                                    scale = 2.5f
                                }
                            },
                        )
                    }
                    .semantics(mergeDescendants = true) {
                        // While the controls are hidden, the image exposes a click action so a
                        // screen reader user can bring them back without a tap gesture.
                        if (!controlsVisible) {
                            onClick(label = "Показать элементы управления изображением") {
                                controlsVisible = true
                                true
                            }
                        }
                    },
            )
            AnimatedVisibility(
                visible = controlsVisible,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(
                    androidx.compose.animation.core.tween(
                        motionDurationMillis(reduceAnimations, 180),
                    ),
                ),
                exit = fadeOut(
                    androidx.compose.animation.core.tween(
                        motionDurationMillis(reduceAnimations, 180),
                    ),
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .graphicsLayer {
                            alpha = contentAlpha
                            // Moves the row from -8dp up to 0 as the entrance completes. At
                            // contentAlpha 0.5 it sits at -4dp.
                            translationY = (1f - contentAlpha) * -8.dp.toPx()
                        }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    CircleIconButton("✕", "Закрыть изображение", onDismiss)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        MediaSaveButton(
                            state = saveState,
                            onClick = {
                                if (saveState != ChatMediaSaveState.Saving && saveState != ChatMediaSaveState.Saved) {
                                    haptic.performImportantActionHaptic(ImportantActionHaptic.Save)
                                    requestSave {
                                        // Setting Saving before the coroutine starts makes
                                        // repeated clicks fall into the ignored branch at once.
                                        saveState = ChatMediaSaveState.Saving
                                        scope.launch {
                                            saveState = if (saver.save(displayUrl, ChatMediaKind.Image)) ChatMediaSaveState.Saved else ChatMediaSaveState.Error
                                        }
                                    }
                                }
                            },
                        )
                        // The delete button appears only when the caller supplies a delete
                        // callback.
                        if (onDelete != null) {
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.45f))
                                    .semantics { contentDescription = "Удалить изображение из галереи" }
                                    .clickable(role = Role.Button, onClick = onDelete),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Outlined.Delete,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = Color(0xFFFF7770),
                                )
                            }
                        }
                        CircleIconButton(
                            text = if (shareInFlight) "…" else "⤴",
                            contentDescription = if (shareInFlight) "Подготовка изображения" else "Поделиться изображением",
                        ) {
                            if (!shareInFlight) {
                                shareInFlight = true
                                scope.launch {
                                    // shareRemoteImage does its own switch to IO, so the Toast and
                                    // the reset afterwards run back on the composition scope.
                                    if (!shareRemoteImage(context, displayUrl, privateImage)) {
                                        Toast.makeText(context, "Не удалось поделиться изображением", Toast.LENGTH_SHORT).show()
                                    }
                                    shareInFlight = false
                                }
                            }
                        }
                    }
                }
            }
            // Declared last in the Box, so it draws above both the image and the controls.
            FullscreenMediaStatusBarProtection(Modifier.align(Alignment.TopCenter))
        }
    }
}

@Composable
fun MediaSaveButton(
    state: ChatMediaSaveState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The word label feeds accessibility, while the animated glyph below is what is drawn.
    val label = when (state) {
        ChatMediaSaveState.Idle -> "Сохранить"
        ChatMediaSaveState.Saving -> "Сохраняю…"
        ChatMediaSaveState.Saved -> "Сохранено"
        ChatMediaSaveState.Error -> "Ошибка"
    }
    val reduceAnimations = LocalReduceAnimations.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .heightIn(min = 48.dp)
            .background(Color.Black.copy(alpha = 0.45f))
            .semantics { contentDescription = label }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                fadeIn(
                    androidx.compose.animation.core.tween(
                        motionDurationMillis(reduceAnimations, 180),
                    ),
                ) togetherWith fadeOut(
                    androidx.compose.animation.core.tween(
                        motionDurationMillis(reduceAnimations, 180),
                    ),
                )
            },
            label = "media-save-confirmation",
        ) { targetState ->
            Text(
                text = when (targetState) {
                    ChatMediaSaveState.Saving -> "…"
                    ChatMediaSaveState.Saved -> "✓"
                    ChatMediaSaveState.Error -> "!"
                    ChatMediaSaveState.Idle -> "⇩"
                },
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Returns true when any input is not finite, or when any input is off identity by more than its
 * tolerance. For example, scale 1.0005, offsets 0 and progress 0.9995 give false, while progress
 * 0.99 gives true.
 */
internal fun generatedImageViewerNeedsGraphicsLayer(
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    entranceProgress: Float,
): Boolean =
    !scale.isFinite() ||
        !offsetX.isFinite() ||
        !offsetY.isFinite() ||
        !entranceProgress.isFinite() ||
        abs(scale - 1f) > 0.001f ||
        abs(offsetX) > 0.01f ||
        abs(offsetY) > 0.01f ||
        entranceProgress < 0.999f

/**
 * Uses a 1.01 threshold, unlike the 1.05 used by double-tap. At scale 1.03 the auto-hide is
 * locked, yet a double tap still zooms to 2.5 rather than resetting.
 */
internal fun generatedImageViewerInteractionLocked(
    scale: Float,
    sharing: Boolean,
    saveState: ChatMediaSaveState,
): Boolean = scale > 1.01f || sharing || saveState == ChatMediaSaveState.Saving

/**
 * While touch exploration is on, the controls never auto-hide, whatever the shared rule decides.
 */
internal fun shouldAutoHideGeneratedImageViewerControls(
    controlsVisible: Boolean,
    contentReady: Boolean,
    interactionLocked: Boolean,
    touchExplorationEnabled: Boolean,
): Boolean = !touchExplorationEnabled && shouldAutoHideMediaViewerControls(
    controlsVisible = controlsVisible,
    contentReady = contentReady,
    interactionLocked = interactionLocked,
)

/**
 * Only ever turns visibility on. It keeps the current state when touch exploration is off.
 */
internal fun generatedImageViewerControlsVisibilityForAccessibility(
    controlsVisible: Boolean,
    touchExplorationEnabled: Boolean,
): Boolean = controlsVisible || touchExplorationEnabled

/**
 * 48dp round button that draws a text glyph, with the description set explicitly for
 * accessibility.
 */
@Composable
private fun CircleIconButton(
    text: String,
    contentDescription: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .semantics { this.contentDescription = contentDescription }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The whole share runs on IO, and any exception thrown inside runCatching is reported as false.
 */
internal suspend fun shareRemoteImage(context: Context, url: String, privateImage: Boolean): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val request = ImageRequest.Builder(context)
            .data(chatImageModel(url))
            .allowHardware(false)
            .apply {
                if (privateImage) {
                    memoryCachePolicy(CachePolicy.DISABLED)
                    diskCachePolicy(CachePolicy.DISABLED)
                }
            }
            .build()
        // A failed load and a drawable that is not a bitmap both end the share with false.
        val result = Coil.imageLoader(context).execute(request) as? SuccessResult ?: return@runCatching false
        val bitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: return@runCatching false
        val dir = File(context.cacheDir, "images").apply { mkdirs() }
        // A timestamp gives each share its own file name under cache/images. Nothing here deletes
        // these files.
        val file = File(dir, "share_${System.currentTimeMillis()}.jpg")
        // Writes a JPEG at quality 92. use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // The authority is the package name plus ".fileprovider". getUriForFile throws for a path
        // the provider does not cover, and runCatching turns that into false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The ClipData together with the read-grant flag lets the app the user picks read the
            // content URI.
            clipData = ClipData.newUri(context.contentResolver, "image", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The activity is started on the main dispatcher, using a chooser with no title.
        withContext(Dispatchers.Main) { context.startActivity(Intent.createChooser(intent, null)) }
        true
    }.getOrDefault(false)
}
