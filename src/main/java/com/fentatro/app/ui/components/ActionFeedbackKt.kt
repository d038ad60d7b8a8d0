/*
 * Builds ActionFeedback values and renders one as an animated card. loadingAction and
 * completedAction fix the kind to Loading or Success. failedAction takes its kind, title and
 * message from failedActionState and is retryable by default. ActionFeedbackCard turns the
 * feedback into an ActionStatePresentation, adds optional retry and dismiss buttons, and shows or
 * hides the whole card through AnimatedVisibility.
 */
@file:JvmName("ActionFeedbackKt")

package com.fentatro.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun loadingAction(
    actionId: String,
    title: String,
    message: String? = null
): ActionFeedback = ActionFeedback(
    actionId = actionId,
    kind = ActionStateKind.Loading,
    title = title,
    message = message
)

fun completedAction(
    actionId: String,
    title: String,
    message: String? = null
): ActionFeedback = ActionFeedback(
    actionId = actionId,
    kind = ActionStateKind.Success,
    title = title,
    message = message
)

fun failedAction(
    actionId: String,
    message: String,
    errorTitle: String = "Не получилось",
    offlineTitle: String = "Нет связи",
    retryable: Boolean = true
): ActionFeedback {
    // failedActionState receives both titles; retryable is set here on its own, apart from
    // whatever that call returns.
    val state = failedActionState(message, errorTitle, offlineTitle)
    return ActionFeedback(
        actionId = actionId,
        kind = state.kind,
        title = state.title,
        message = state.message,
        retryable = retryable
    )
}

@Composable
fun ActionFeedbackCard(
    feedback: ActionFeedback,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) {
    // Retry is offered only for retryable failures when a handler is given
    val retryVisible = feedback.retryable &&
        (feedback.kind == ActionStateKind.Error || feedback.kind == ActionStateKind.Offline) &&
        onRetry != null

    AnimatedVisibility(visible = visible) {
        // Each button gets a label and a handler only as a pair. Dismiss is withheld while the
        // kind is Loading, so an action still running cannot be hidden.
        ActionStateCard(
            presentation = feedback.presentation(),
            modifier = modifier,
            primaryActionLabel = if (retryVisible) "Повторить" else null,
            onPrimaryAction = onRetry?.takeIf { retryVisible },
            secondaryActionLabel = onDismiss
                ?.takeIf { feedback.kind != ActionStateKind.Loading }
                ?.let { "Скрыть" },
            onSecondaryAction = onDismiss?.takeIf { feedback.kind != ActionStateKind.Loading }
        )
    }
}
