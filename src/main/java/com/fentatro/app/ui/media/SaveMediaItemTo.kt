package com.fentatro.app.ui.media

import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.ui.chat.ChatMediaKind
import com.fentatro.app.ui.chat.ChatMediaSaver

// Returns null when the saver reports failure.
internal suspend fun saveMediaItemTo(
    item: MediaItem,
    saver: ChatMediaSaver,
    file: String,
): Unit? = saver.save(
    file,
    if (item.kind == MediaKind.Image) ChatMediaKind.Image else ChatMediaKind.Video,
    true,
).takeIf { saved -> saved }?.let { }
