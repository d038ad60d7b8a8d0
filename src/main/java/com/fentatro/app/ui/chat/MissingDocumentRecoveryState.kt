/*
 * Three flags, false by default, mark which recovery attempts were already used.
 */
package com.fentatro.app.ui.chat

internal data class MissingDocumentRecoveryState(
    val sameIdRetryUsed: Boolean = false,
    val inlineRetryUsed: Boolean = false,
    val reuploadUsed: Boolean = false,
)
