/*
 * Renders a pill-shaped playback button for a brief's audio, and separately moves a finished
 * temporary audio file to its final path. The composable collects the view model's state, maps
 * each state to a glyph (or a spinner) plus a caption, and sends taps to onTap. A lifecycle
 * observer calls stop when the host pauses or stops, and stop runs again when the button leaves
 * composition.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.theme.LocalErmColors
import java.io.File
import java.nio.file.StandardCopyOption

/**
 * Moves a temporary audio file to its final path, creating the parent
 * directories if needed.
 *
 * Tries an atomic move first; where [StandardCopyOption.ATOMIC_MOVE] isn't
 * supported it falls back to a plain replacing move.
 */
internal fun promoteBriefAudioTempFile(tempFile: File, targetFile: File): File {
    // parentFile is null for a path with no parent, in which case nothing is created and the move
    // targets the path as given.
    targetFile.parentFile?.mkdirs()
    try {
        // An atomic move keeps the target from ever appearing half-written, so readers see either
        // no file or the complete audio.
        java.nio.file.Files.move(
            tempFile.toPath(), targetFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (e: java.nio.file.AtomicMoveNotSupportedException) {
        // This fallback is not atomic. Any other IOException from either move propagates to the
        // caller.
        java.nio.file.Files.move(
            tempFile.toPath(), targetFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
    // Returns the same File that was passed in, so callers can use it directly as the promoted
    // path.
    return targetFile
}

/**
 * Pill button that drives [BriefAudioViewModel]'s playback state.
 *
 * - Collects [BriefAudioViewModel.state] to render the right label/state.
 * - Observes the hosting lifecycle owner and calls
 *   [BriefAudioViewModel.stop] on `ON_PAUSE`/`ON_STOP`.
 * - The [DisposableEffect] also calls `stop()` when the composable leaves
 *   composition.
 */
@Composable
fun BriefAudioButton(
    model: BriefAudioViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on both the owner and the model, so a change to either disposes the old observer,
    // which removes it and stops playback, then registers a new one.
    DisposableEffect(lifecycleOwner, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                // Playback is stopped rather than paused, so backgrounding the screen ends the
                // audio.
                model.stop()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Stopping here keeps audio from outliving the button once it leaves composition.
            model.stop()
        }
    }

    // The effect above is set up before this return, so lifecycle stops still apply while the
    // button is hidden.
    if (state == BriefAudioState.UNAVAILABLE) return // hide, don't disable

    // A null label means a spinner is drawn in place of a glyph. The UNAVAILABLE branch is only
    // there to keep the when exhaustive, since that state returned above.
    val (label, semanticsDescription) = when (state) {
        BriefAudioState.IDLE -> "▶" to "Послушать"
        BriefAudioState.LOADING -> null to "Готовлю…"
        BriefAudioState.PLAYING -> "⏸" to "Пауза"
        BriefAudioState.PAUSED -> "▶" to "Дальше"
        BriefAudioState.ERROR -> "↻" to "Ещё раз"
        BriefAudioState.UNAVAILABLE -> null to ""
    }
    val tokens = LocalErmColors.current
    val pillShape = RoundedCornerShape(100.dp)
    Row(
        modifier = Modifier
            .background(tokens.ringsPanelBg, pillShape)
            .border(1.dp, tokens.ringsPanelBorder, pillShape)
            .clip(pillShape)
            .clickable(enabled = state != BriefAudioState.LOADING) { model.onTap() }
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics(mergeDescendants = false) {
                // Combines a fixed prefix with the state caption, so screen readers hear the
                // current action.
                contentDescription = "Озвучка брифа: $semanticsDescription"
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (label == null) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                strokeWidth = 2.dp,
                color = tokens.ringsInk,
            )
        } else {
            Text(
                text = label,
                color = tokens.ringsInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The caption is shown on screen as well as in semantics. maxLines = 1 keeps the pill to a
        // single row.
        Text(
            text = semanticsDescription,
            color = tokens.ringsInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
