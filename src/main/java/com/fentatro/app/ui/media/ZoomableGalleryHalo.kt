/*
 * Computes halo colors for a loaded image on Dispatchers.Default, then reports them with the
 * item's URL; a null result sends no callback.
 */
package com.fentatro.app.ui.media

import coil.compose.AsyncImagePainter
import com.fentatro.app.domain.models.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AsyncImagePainter.State.Success.haloColorsFor(
    item: MediaItem,
    onHaloColors: (String, ImageHaloColors) -> Unit
) {
    val colors = withContext(Dispatchers.Default) {
        result.drawable.imageHaloColorsOrNull()
    }
    if (colors != null) {
        onHaloColors(item.url, colors)
    }
}
