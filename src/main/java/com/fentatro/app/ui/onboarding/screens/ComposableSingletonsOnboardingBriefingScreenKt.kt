/*
 * Holds the briefing screen's start-button label as a lambda initialized once on this object.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOnboardingBriefingScreenKt {
  @JvmField
  internal var `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(fontSize = 16.sp, text = "Начать", fontWeight = FontWeight.SemiBold)
  }
}
