/*
 * Holds fixed labels, hints and dialog buttons for preference screens as shared composable
 * lambdas: an email field label, acknowledgement and cancel buttons, an avatar-change error, a
 * retry button, a select button, a city-name hint and a read-only row about email notifications.
 * Each is created once through composableLambdaInstance with a constant key and tracking off, then
 * cast to the function type of its slot: RowScope for row content, ColumnScope for column content,
 * and no receiver for the rest. Entries with the same text stay separate instances because their
 * styling or key differs.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

object `ComposableSingletons$PreferencesScreensKt` {
    internal val `lambda$_1343945978`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1343945978,
            false,
            @Composable {
                // Receiver-less "Email" label, typed to fit a slot such as a text field label.
                Text(
                    text = "Электронная почта",
                )
            },
        ) as (Composer, Int) -> Unit

    /**
     * Plain "Got it" with no colour set, so it takes the surrounding content colour.
     */
    internal val `lambda$1192205293`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            1192205293,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Понятно",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1857874636`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1857874636,
            false,
            @Composable {
                // "Could not change avatar" message with no receiver and no colour of its own; the
                // lambda holds no condition, so when it shows is decided by its caller.
                Text(
                    text = "Не удалось изменить аватар",
                )
            },
        ) as (Composer, Int) -> Unit

    /**
     * "Cancel" at 14 sp SemiBold; the lambda keyed 307215311 has the same text and style but is a
     * separate instance with its own key.
     */
    internal val `lambda$2068622635`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            2068622635,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отмена",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * "Retry" at 11 sp, the smallest text size set in this object.
     */
    internal val `lambda$_1674952445`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1674952445,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Повторить",
                    fontSize = 11.sp,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Second "Got it", which reads accentForeground from LocalErmColors where the one keyed
     * 1192205293 sets no colour.
     */
    internal val `lambda$850411973`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            850411973,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Понятно",
                    color = LocalErmColors.current.accentForeground,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * "Select" in SemiBold, for a RowScope slot.
     */
    internal val `lambda$_1617956758`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1617956758,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Выбрать",
                    fontWeight = FontWeight.SemiBold,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$307215311`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            307215311,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отмена",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$114581862`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            114581862,
            false,
            @Composable {
                // Receiver-less "City name" hint for a text input slot.
                Text(
                    text = "Название города",
                )
            },
        ) as (Composer, Int) -> Unit

    /**
     * Plain "Cancel" with default style; the lambda keyed -1216570355 is identical apart from its
     * key.
     */
    internal val `lambda$_2009619013`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -2009619013,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отмена",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$_1216570355`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1216570355,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отмена",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Email notifications appear only as an InfoRow with an explanation, not as a control: the
     * text says managing them needs a server API for notification settings, and this lambda offers
     * nothing to toggle.
     */
    internal val `lambda$34636353`: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            34636353,
            false,
            @Composable { _: ColumnScope ->
                InfoRow(
                    "Уведомления на email",
                    "Для управления требуется серверный API настроек уведомлений",
                )
            },
        ) as (ColumnScope, Composer, Int) -> Unit
}
