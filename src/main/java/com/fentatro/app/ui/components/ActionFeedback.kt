/*
 * Describes the outcome of one action, keyed by actionId. presentation() keeps only kind, title
 * and message, dropping the id and the retryable flag.
 */
package com.fentatro.app.ui.components

data class ActionFeedback(
    val actionId: String,
    val kind: ActionStateKind,
    val title: String,
    val message: String? = null,
    val retryable: Boolean = false
) {
    fun presentation(): ActionStatePresentation =
        ActionStatePresentation(kind = kind, title = title, message = message)
}
