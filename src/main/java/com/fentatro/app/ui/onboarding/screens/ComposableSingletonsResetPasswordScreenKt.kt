/*
 * Holds two reset-password labels as RowScope lambdas initialized once on this object: a bold
 * back-to-login label and a soft-coloured request-new-link label.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.fentatro.app.ui.theme.LocalErmColors

internal object ComposableSingletonsResetPasswordScreenKt {
  @JvmField
  internal var backToLoginLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Вернуться ко входу", fontWeight = FontWeight.Bold)
  }

  @JvmField
  internal var requestNewLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Запросить новую ссылку", color = LocalErmColors.current.inkSoft)
  }
}
