package com.fentatro.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Compose lambda holder used by the onboarding composables. */
object ComposableSingletonsOnboardingNavHost {
    /**
     * Built once with the object and shared by every retry button.
     */
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
