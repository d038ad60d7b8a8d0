/*
 * Pure functions that turn chat, network and scroll state into what the header shows.
 * chatHeaderStatusPresentation picks one status text and activity by a fixed priority.
 * chatHeaderSecondaryText and chatHeaderAnimationShouldRun then consume that result. The scroll
 * helpers map the list's first visible item to a header phase and morph progress. The overlay
 * helpers compute how much space the header occupies and the matching negative scroll offset.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.network.NetworkConnectionQuality
import com.fentatro.app.domain.models.GeneratedMediaType

/**
 * When morphing is not allowed, the result is 0 whatever the scroll; otherwise it is clamped to
 * 0..1.
 */
internal fun chatHeaderMorphProgress(scrollProgress: Float, allowIslandMorph: Boolean): Float =
    if (allowIslandMorph) scrollProgress.coerceIn(0f, 1f) else 0f

internal fun chatHeaderStatusPresentation(
    uploading: Boolean,
    sending: Boolean,
    assistantTextVisible: Boolean,
    activeToolName: String?,
    webSearching: Boolean,
    detailedAnswer: Boolean,
    voiceListening: Boolean,
    generatingMedia: Boolean,
    generatedMediaType: GeneratedMediaType?,
    networkAvailable: Boolean,
    networkQuality: NetworkConnectionQuality = if (networkAvailable) NetworkConnectionQuality.Good else NetworkConnectionQuality.Offline,
    hasError: Boolean,
    documentTypeLabel: String? = null,
): ChatHeaderStatusPresentation {
    // Checked before every other state, so losing the connection overrides even listening or
    // sending. Only this branch reports the Offline quality.
    if (!networkAvailable || networkQuality == NetworkConnectionQuality.Offline) return ChatHeaderStatusPresentation(
        text = "Нет соединения",
        activity = ChatHeaderActivity.Offline,
        connectionQuality = NetworkConnectionQuality.Offline,
    )
    // The first matching branch wins, in priority order: listening, uploading, media generation,
    // the sending sub-states, error, degraded network, then ready. Example: sending with
    // webSearching true and a non-blank tool name yields the tool status.
    return when {
        voiceListening -> ChatHeaderStatusPresentation(
            text = "Слушаю…",
            activity = ChatHeaderActivity.Listening,
        )

        uploading -> ChatHeaderStatusPresentation(
            text = "Загружаю вложение…",
            activity = ChatHeaderActivity.Uploading,
        )

        // Video is tested before generic media, so any other or null media type falls through to
        // the image status.
        generatingMedia && generatedMediaType == GeneratedMediaType.Video -> ChatHeaderStatusPresentation(
            text = "Создаю видео…",
            activity = ChatHeaderActivity.CreatingVideo,
        )

        generatingMedia -> ChatHeaderStatusPresentation(
            text = "Создаю изображение…",
            activity = ChatHeaderActivity.CreatingImage,
        )

        // The tool's copy supplies both the activity and the header text, with the text's first
        // character capitalized.
        sending && !activeToolName.isNullOrBlank() -> {
            val copy = toolConversationCopy(activeToolName)
            ChatHeaderStatusPresentation(
                text = sentenceCase(copy.headerStatus),
                activity = copy.typingActivity,
            )
        }

        sending && webSearching -> ChatHeaderStatusPresentation(
            text = "Ищу в интернете…",
            activity = ChatHeaderActivity.Searching,
        )

        sending && assistantTextVisible -> ChatHeaderStatusPresentation(
            text = "Печатаю ответ…",
            activity = ChatHeaderActivity.Typing,
        )

        // Matches only when chatDocumentReadingObjectLabel returns a label; the label is then
        // looked up a second time for the text.
        sending && chatDocumentReadingObjectLabel(documentTypeLabel) != null -> ChatHeaderStatusPresentation(
            text = "Читаю ${chatDocumentReadingObjectLabel(documentTypeLabel)}…",
            activity = ChatHeaderActivity.Reading,
        )

        sending && detailedAnswer -> ChatHeaderStatusPresentation(
            text = "Рассуждаю подробно…",
            activity = ChatHeaderActivity.DetailedThinking,
        )

        sending -> ChatHeaderStatusPresentation(
            text = "Обдумываю ответ…",
            activity = ChatHeaderActivity.Thinking,
        )

        // Reached only when none of the listening, uploading, media or sending states apply.
        hasError -> ChatHeaderStatusPresentation(
            text = "Не удалось ответить",
            activity = ChatHeaderActivity.Error,
        )

        // A degraded connection keeps the Ready activity, so the secondary text still prefixes the
        // project name.
        networkQuality == NetworkConnectionQuality.Degraded -> ChatHeaderStatusPresentation(
            text = "Нестабильное соединение",
            activity = ChatHeaderActivity.Ready,
            connectionQuality = NetworkConnectionQuality.Degraded,
        )

        else -> ChatHeaderStatusPresentation(
            text = "Готов к сообщению",
            activity = ChatHeaderActivity.Ready,
        )
    }
}

internal fun chatHeaderToolActivity(toolName: String): ChatHeaderActivity =
    toolConversationCopy(toolName).typingActivity

/**
 * For Ready, a non-blank project name is joined before the status, as in "Project · status". For
 * every other activity, only the status text is shown.
 */
internal fun chatHeaderSecondaryText(projectName: String?, status: ChatHeaderStatusPresentation): String =
    if (status.activity == ChatHeaderActivity.Ready) {
        listOfNotNull(
            projectName?.takeIf { it.isNotBlank() },
            status.text,
        ).joinToString(" · ")
    } else {
        status.text
    }

/**
 * All four conditions must hold: an animated activity, animations not reduced, an active screen
 * and a resumed lifecycle.
 */
internal fun chatHeaderAnimationShouldRun(
    activity: ChatHeaderActivity,
    reduceAnimations: Boolean,
    screenActive: Boolean,
    lifecycleResumed: Boolean,
): Boolean = activity.isAnimated && !reduceAnimations && screenActive && lifecycleResumed

/**
 * Only the first character changes, and only if it is lowercase; an empty string is returned
 * unchanged.
 */
private fun sentenceCase(text: String): String =
    text.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }

internal fun chatHeaderTransform(
    firstVisibleItemIndex: Int,
    firstVisibleItemOffsetPx: Int,
    transitionStartPx: Float,
    islandAtPx: Float,
): ChatHeaderTransform {
    // A violated precondition throws IllegalArgumentException.
    require(transitionStartPx.isFinite() && transitionStartPx >= 0f) {
        "transitionStartPx must be finite and non-negative"
    }
    require(islandAtPx.isFinite() && islandAtPx > transitionStartPx) {
        "islandAtPx must be finite and greater than transitionStartPx"
    }
    // Once any later item is the first visible one, the header is fully an island regardless of
    // offset.
    if (firstVisibleItemIndex > 0) return ChatHeaderTransform(ChatHeaderPhase.Island, 1f)
    // Negative offsets count as 0. Example: start 20, island 60 and offset 40 give Transition with
    // progress (40−20)/40 = 0.5.
    val offset = firstVisibleItemOffsetPx.coerceAtLeast(0).toFloat()
    return when {
        offset <= transitionStartPx -> ChatHeaderTransform(ChatHeaderPhase.Expanded, progress = 0f)
        offset >= islandAtPx -> ChatHeaderTransform(ChatHeaderPhase.Island, progress = 1f)
        else -> ChatHeaderTransform(
            ChatHeaderPhase.Transition,
            progress = ((offset - transitionStartPx) / (islandAtPx - transitionStartPx)).coerceIn(0f, 1f),
        )
    }
}

/**
 * Negated so the list can scroll content back by the header's clearance; negative input yields 0.
 */
internal fun chatHeaderOverlayScrollOffset(clearancePx: Int): Int = -clearancePx.coerceAtLeast(0)

internal fun chatHeaderOverlayClearancePx(
    measuredHeightPx: Int,
    minimumPx: Int,
    bottomGapPx: Int,
): Int {
    // Summing as Long prevents overflow. Example: measured 120, gap 8 and minimum 140 give 140,
    // while measured 200 gives 208. The final clamp keeps the result within Int.
    val measuredClearance = measuredHeightPx.coerceAtLeast(0).toLong() + bottomGapPx.coerceAtLeast(0)
    return maxOf(minimumPx.coerceAtLeast(0).toLong(), measuredClearance)
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
}

/**
 * The header may only morph into the island once at least one message is rendered.
 */
internal fun shouldAllowChatHeaderIslandMorph(renderedMessageCount: Int): Boolean =
    renderedMessageCount > 0
