/*
 * Supplies the search field's placeholder and three lazy-list item hints: one before typing, one
 * while a search runs, and one when nothing matched. All three hints go through SearchHint, so
 * they differ only in their text.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.fentatro.app.ui.theme.LocalErmColors

// Shared stateless composable lambdas used by the search screen.
internal object ComposableSingletonsSearchScreen {
  /**
   * The muted theme color is looked up at composition time, not captured when the object is
   * created.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "Поиск по чатам",
      color = LocalErmColors.current.inkMute,
    )
  }

  internal val startTypingHint: @Composable LazyItemScope.() -> Unit = {
    SearchHint(
      text = "Начни вводить название или текст сообщения",
    )
  }

  internal val searchingHint: @Composable LazyItemScope.() -> Unit = {
    SearchHint(
      text = "Ищу...",
    )
  }

  internal val noResultsHint: @Composable LazyItemScope.() -> Unit = {
    SearchHint(
      text = "Ничего не найдено",
    )
  }
}
