/*
 * Exposes mediaItemIdentityKey as a function object, usable wherever a (MediaItem) -> String is
 * expected.
 */
package com.fentatro.app.ui.media

import com.fentatro.app.data.media.mediaItemIdentityKey
import com.fentatro.app.domain.models.MediaItem

internal object MediaItemIdentityKeyFunction : (MediaItem) -> String {
    override fun invoke(item: MediaItem): String = mediaItemIdentityKey(item)
}
