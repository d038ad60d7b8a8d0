/*
 * Holds small chat helpers: a fixed list of quick-command suggestions, a string key that
 * identifies an attachment, a filter for failed transfers that may be retried, and a routine that
 * cancels a document provider on a coroutine scope. The pieces share no state and need no call
 * order.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.ui.components.FlowIconKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The entries with AskFollowUp behavior set followUpPrompt and no visibleUserText, while the two
 * default entries set visibleUserText instead.
 */
internal val defaultSuggestions = listOf(
    quickCommand(
        id = "today_main",
        title = "Главное сегодня",
        icon = FlowIconKind.Brief,
        visibleUserText = "Что важно сегодня?",
        executionHint = "Собери главное на сегодня: напоминания, дела, почта, погода — коротко и с одним фокусом. Не выдумывай данные."
    ),
    quickCommand(
        id = "food_fitness",
        title = "Еда и форма",
        icon = FlowIconKind.HeartPulse,
        executionHint = "Помоги с едой и формой: питание, тренировки, рецепты. Учитывай активность пользователя (шаги, калории, тренировки), если данные есть.",
        followUpPrompt = "Что нужно — питание, тренировка или рецепт?",
        behavior = QuickCommandBehavior.AskFollowUp
    ),
    quickCommand(
        id = "images_memes",
        title = "Картинки и мемы",
        icon = FlowIconKind.Chat,
        executionHint = "Сгенерируй картинку или мем по запросу пользователя.",
        followUpPrompt = "Что нарисовать или какой мем сделать?",
        behavior = QuickCommandBehavior.AskFollowUp
    ),
    quickCommand(
        id = "find_answer",
        title = "Найти ответ",
        icon = FlowIconKind.Search,
        executionHint = "Найди ответ в интернете по запросу пользователя, приведи источники.",
        followUpPrompt = "Что найти в интернете?",
        behavior = QuickCommandBehavior.AskFollowUp
    ),
    quickCommand(
        id = "where_to_go",
        title = "Куда сходить",
        icon = FlowIconKind.Calendar,
        visibleUserText = "Куда сходить?",
        executionHint = "Найди события и афишу на ближайшие дни поблизости."
    )
)

// Prefers the memory file id, then the first non-blank local URI, then falls back to kind and filename.
fun ChatAttachment.identityKey(): String {
    memoryFileId?.takeIf(String::isNotBlank)?.let { return it }
    val localUri = localDocumentUri?.takeIf(String::isNotBlank)
        ?: imagePreviews.firstOrNull()?.localUri?.takeIf(String::isNotBlank)
        ?: localImageUri?.takeIf(String::isNotBlank)
    // With no id or URI, an image named "a.png" yields "image:a.png", so two such attachments with
    // the same kind and filename get the same key.
    return localUri ?: "${if (isImage) "image" else "file"}:${filename}"
}

/**
 * A transfer qualifies only when all three conditions hold; input order is kept and an empty list
 * gives an empty result.
 */
fun retryableAttachmentTransferIds(transfers: List<ChatAttachmentTransfer>): List<String> =
    transfers
        .filter { transfer ->
            transfer.stage == ChatAttachmentTransferStage.Error && transfer.retryAvailable && !transfer.userStopped
        }
        .map { transfer -> transfer.id }

fun launchDocumentProviderCancellation(
    scope: CoroutineScope,
    cancelSignal: () -> Unit,
    closeInput: (() -> Unit)?,
) {
    // Closing and cancelling run in separate coroutines, so neither waits for the other, and their
    // order depends on the scope's dispatcher.
    closeInput?.let { close ->
        scope.launch {
            // Any exception from close is caught and dropped, so it cannot fail the scope or block
            // the cancel signal.
            runCatching { close() }
        }
    }
    scope.launch {
        runCatching { cancelSignal() }
    }
}
