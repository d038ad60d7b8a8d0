/*
 * Filters chat messages against the user's hidden and trashed media. Every URL goes through
 * canonicalMediaPreferenceUrl before it is compared, so different spellings of the same media
 * still match. One removal set is built first, then each message loses its matching media, and a
 * message left empty is dropped.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.media.TrashEntry
import com.fentatro.app.data.media.canonicalMediaPreferenceUrl
import com.fentatro.app.domain.models.ChatMessage

/**
 * Removes media the user hid or moved to trash from messages. A message left with neither media
 * nor text is dropped.
 */
internal fun List<ChatMessage>.withHiddenMediaRemoved(
    hiddenMedia: Set<String>,
    trash: List<TrashEntry> = emptyList(),
): List<ChatMessage> {
    // Trash entries add both their item URL and each chat alias URL, so trashed media is hidden
    // under every address it was shown with.
    val removed = HashSet<String>()
    hiddenMedia.mapTo(removed, ::canonicalMediaPreferenceUrl)
    trash.forEach { entry ->
        removed += canonicalMediaPreferenceUrl(entry.item.url)
        entry.chatAliasUrls.mapTo(removed, ::canonicalMediaPreferenceUrl)
    }
    // With nothing to remove, the same list instance is returned unchanged.
    if (removed.isEmpty()) return this
    fun String?.isRemoved(): Boolean = this != null && canonicalMediaPreferenceUrl(this) in removed
    return mapNotNull { message ->
        val hadMedia = message.imageUrl != null || message.imageUrls.isNotEmpty() || message.videoUrl != null
        if (!hadMedia) return@mapNotNull message
        val visible = message.copy(
            imageUrl = message.imageUrl.takeUnless { it.isRemoved() },
            imageUrls = message.imageUrls.filterNot { it.isRemoved() },
            videoUrl = message.videoUrl.takeUnless { it.isRemoved() },
        )
        // An equal copy means no URL matched, so the original object is kept.
        if (visible == message) return@mapNotNull message
        val hasMedia = visible.imageUrl != null || visible.imageUrls.isNotEmpty() || visible.videoUrl != null
        // Example: a message whose only image was removed and whose content is blank becomes null
        // and is dropped.
        visible.takeIf { hasMedia || it.content.isNotBlank() }
    }
}

@JvmName("withHiddenMediaRemovedFrom")
internal fun withHiddenMediaRemoved(
    messages: List<ChatMessage>,
    hiddenMedia: Set<String>,
    trash: List<TrashEntry> = emptyList(),
): List<ChatMessage> = messages.withHiddenMediaRemoved(hiddenMedia, trash)

/**
 * Local file and content URIs are kept as written, trimmed; other URLs take their canonical form.
 */
internal fun normalizeRetainedLocalMediaUrl(url: String): String {
    val trimmed = url.trim()
    return if (trimmed.startsWith("file:") || trimmed.startsWith("content:")) trimmed else canonicalMediaPreferenceUrl(trimmed)
}
