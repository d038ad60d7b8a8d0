package com.fentatro.app.ui.theme

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Fade alpha for a pinned sticky header as the next header pushes it up:
 * the next header's offset relative to the current header's size, clamped
 * to 0..1. Returns 1 when the header is not pinned, has no size, or no next
 * header is visible.
 */
fun stickyHeaderFadeAlpha(currentOffset: Int, currentSize: Int, nextHeaderOffset: Int?): Float {
    // A non-positive offset means the header is pinned at or past the viewport top. Example: size
    // 60 with the next header at 30 gives alpha 0.5; 60 or more gives 1, 0 or less gives 0.
    if (currentOffset <= 0 && currentSize > 0 && nextHeaderOffset != null) {
        return (nextHeaderOffset.toFloat() / currentSize).coerceIn(0f, 1f)
    }
    return 1f
}

/**
 * Fades the sticky header identified by [headerKey] out as the next header
 * from [allHeaderKeys] scrolls up beneath it. No fade when animations are
 * reduced.
 */
@Composable
fun Modifier.stickyHeaderFade(
    state: LazyListState,
    headerKey: Any,
    allHeaderKeys: Set<Any>,
): Modifier {
    val reduceAnimations = LocalReduceAnimations.current
    val alpha = remember(state, headerKey, allHeaderKeys, reduceAnimations) {
        derivedStateOf {
            if (reduceAnimations) return@derivedStateOf 1f
            val visible = state.layoutInfo.visibleItemsInfo
            // A header that is out of view keeps full alpha.
            val info = visible.firstOrNull { it.key == headerKey } ?: return@derivedStateOf 1f
            // Find the next header beneath this one (lowest index > info.index
            // that belongs to our header set).
            val nextHeader = visible
                .asSequence()
                .filter { it.index > info.index && it.key in allHeaderKeys }
                .minByOrNull { it.index }
            stickyHeaderFadeAlpha(info.offset, info.size, nextHeader?.offset)
        }
    }
    // Alpha is read inside the layer block, so scrolling updates only the layer, not composition.
    return graphicsLayer { this.alpha = alpha.value }
}
