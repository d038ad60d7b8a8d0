/*
 * Holds one shared composable lambda, a SemiBold "Другой пример" (Another example) label for a
 * RowScope slot. It is built once through composableLambdaInstance under a fixed key with tracking
 * off, then cast to (RowScope, Composer, Int) -> Unit so it can be passed straight to that slot.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$ToneSettingsScreenKt` {
    internal val `lambda$_1778425354`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1778425354,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Другой пример",
                    fontWeight = FontWeight.SemiBold,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit
}
