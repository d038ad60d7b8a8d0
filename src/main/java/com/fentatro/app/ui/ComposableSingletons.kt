/*
 * Keeps two composable lambdas as stored values under a nested MainApp object: a fixed text label
 * and a logo mark drawn at size 56.
 */
package com.fentatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fentatro.app.ui.onboarding.screens.FentatroLogoMark

internal object ComposableSingletons {
    object MainApp {
        /**
         * The RowScope receiver means this lambda can only be passed where row content is
         * expected.
         */
        internal val `lambda$-2090747889`: @Composable RowScope.() -> Unit = {
            Text(
                text = "На вход",
            )
        }

        internal val `lambda$-1039276113`: @Composable () -> Unit = {
            FentatroLogoMark(size = 56)
        }
    }
}
