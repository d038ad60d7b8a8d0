/*
 * Holds two fixed composable lambdas that draw the Russian button labels of the rationale screen
 * as semi-bold and bold text inside a row.
 */
package com.fentatro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Содержимое кнопок экрана с пояснением разрешений.
 */
internal object ComposableSingletons {
    internal object HealthPermissionsRationaleActivityKt {
        internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
            Text("Политика конфиденциальности", fontWeight = FontWeight.SemiBold)
        }

        /**
         * Kept as a val in an object, so one lambda instance is reused rather than rebuilt on each
         * composition.
         */
        internal val gotItLabel: @Composable RowScope.() -> Unit = {
            Text("Понятно", fontWeight = FontWeight.Bold)
        }
    }
}
