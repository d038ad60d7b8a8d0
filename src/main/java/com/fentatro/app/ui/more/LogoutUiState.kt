/*
 * Holds a logout attempt's state: loading, or failed with a message, and the defaults mean idle.
 */
package com.fentatro.app.ui.more

data class LogoutUiState(
  val loading: Boolean = false,
  val error: String? = null,
)
