/*
 * Keeps the forgot-password screen's fixed text slots as lambdas initialized once on this object:
 * an email placeholder and a back-to-login label.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fentatro.app.ui.theme.LocalErmColors

internal object ComposableSingletonsForgotPasswordScreenKt {
  @JvmField
  internal var `lambda-1`: @Composable () -> Unit = { Text("email@mail.example") }

  @JvmField
  internal var `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(text = "Вернуться ко входу", color = LocalErmColors.current.inkSoft)
  }
}
