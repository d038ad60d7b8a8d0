package com.fentatro.app.ui.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Composable lambdas created once and shared, so each use receives the same instance.
 */
internal object ComposableSingletonsAlertsScreen {
  /** Settings icon for the delivery settings button. */
  val lambda352542977: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Settings,
      contentDescription = "Настроить доставку",
      tint = LocalErmColors.current.inkSoft,
    )
  }

  /**
   * Empty state for the notifications list.
   */
  val lambdaNeg1432654419: @Composable (LazyItemScope.() -> Unit) = {
    AlertsEmptyCard(
      title = "Новых уведомлений нет",
      message = "Готовые медиа, отчёты и важные события появятся здесь.",
    )
  }

  /**
   * Bold "Повторить" label in a row scope.
   */
  val lambdaNeg1205422119: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Повторить",
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Empty state for the reminders list, shown when there are no active reminders.
   */
  val lambda1673667021: @Composable (LazyItemScope.() -> Unit) = {
    AlertsEmptyCard(
      title = "Нет активных напоминаний",
      message = "Попросите Ермолая напомнить — задача появится здесь автоматически.",
    )
  }
}
