/*
 * Holds two mail account button labels, "Подключить" (Connect) and "Отключить" (Disconnect), each
 * a shared composable lambda with a RowScope receiver, built once through composableLambdaInstance
 * under a fixed key with tracking off. Neither sets a colour or size, so both take their style
 * from the slot they are placed in.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$GmailSectionKt` {
    internal val `lambda$_462839934`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -462839934,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Подключить",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$202757609`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            202757609,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отключить",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit
}
