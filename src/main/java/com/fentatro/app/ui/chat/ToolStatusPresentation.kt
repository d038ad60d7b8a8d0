/*
 * Decides which tool statuses a chat message shows. Memory tools and finished media generation
 * tools are left out of the list. The timeline gets statuses only while the active assistant is
 * still responding.
 */
package com.fentatro.app.ui.chat

internal fun presentedToolStatuses(toolStatuses: Map<String, ToolStatus>): List<ToolStatus> =
    toolStatuses.values.filterNot { status ->
        isMemoryToolStatus(status) || isCompletedMediaGenerationToolStatus(status)
    }

internal fun activeToolStatusesForTimeline(
    toolStatuses: Map<String, ToolStatus>,
    isActiveAssistant: Boolean,
    responseInProgress: Boolean
): Map<String, ToolStatus> =
    if (isActiveAssistant && responseInProgress) toolStatuses else emptyMap()

internal fun isMemoryToolStatus(status: ToolStatus): Boolean =
    status.name.trim().contains("memory", ignoreCase = true)

internal fun isCompletedMediaGenerationToolStatus(status: ToolStatus): Boolean =
    status.done && isMediaGenerationToolName(status.name)

private fun isMediaGenerationToolName(name: String): Boolean {
    val normalized = name.trim().lowercase()
    return normalized.contains("generate_image") ||
        normalized.contains("image_generation") ||
        normalized.contains("generate_video") ||
        normalized.contains("video_generation") ||
        normalized.contains("animate_image")
}

/**
 * Picks the last unfinished status in map iteration order. If every status is done, it falls back
 * to the last one, and an empty map gives null.
 */
internal fun presentedToolStatus(toolStatuses: Map<String, ToolStatus>): ToolStatus? =
    toolStatuses.values.lastOrNull { !it.done } ?: toolStatuses.values.lastOrNull()
