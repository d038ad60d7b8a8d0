/*
 * Holds fixed composable lambdas for the alerts screen: a settings icon, a retry button label, and
 * empty-state cards for notifications and for reminders. As properties of an object, each lambda
 * is created once and the same instance is reused on every recomposition.
 */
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

internal object ComposableSingletonsAlertsScreen {
  /** Settings icon for the delivery settings button. */
  val deliverySettingsIcon: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Settings,
      contentDescription = "Настроить доставку",
      tint = LocalErmColors.current.inkSoft,
    )
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as item content in a lazy list.
   */
  val noNotificationsItem: @Composable (LazyItemScope.() -> Unit) = {
    AlertsEmptyCard(
      title = "Новых уведомлений нет",
      message = "Готовые медиа, отчёты и важные события появятся здесь.",
    )
  }

  /**
   * The RowScope receiver lets this serve directly as button content.
   */
  val retryLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Повторить",
      fontWeight = FontWeight.SemiBold,
    )
  }

  val noRemindersItem: @Composable (LazyItemScope.() -> Unit) = {
    AlertsEmptyCard(
      title = "Нет активных напоминаний",
      message = "Попросите Ермолая напомнить — задача появится здесь автоматически.",
    )
  }
}
