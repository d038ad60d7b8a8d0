/*
 * Dismisses any visible snackbar first, so new feedback replaces it instead of queueing behind it.
 */
package com.fentatro.app.ui.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChatFeedback(
	chatSnackbarHostState: SnackbarHostState,
	feedback: String
) {
	chatSnackbarHostState.currentSnackbarData?.dismiss()
	chatSnackbarHostState.showSnackbar(feedback)
}
