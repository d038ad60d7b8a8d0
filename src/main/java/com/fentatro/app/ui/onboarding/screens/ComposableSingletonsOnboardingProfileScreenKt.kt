/*
 * Holds the profile screen's fixed text slots as lambdas initialized once on this object: two
 * field labels and a next-button label.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOnboardingProfileScreenKt {
  @JvmField
  internal var `lambda-1`: @Composable () -> Unit = { Text("Как тебя называть?") }

  @JvmField
  internal var `lambda-2`: @Composable () -> Unit = { Text("Город") }

  @JvmField
  internal var `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(fontSize = 16.sp, text = "Далее", fontWeight = FontWeight.SemiBold)
  }
}
