/*
 * Holds the fixed pieces of settings UI as shared composable lambdas: a red delete label, a list
 * of data sources with a note on what is sent to servers, a bold plus sign, a time placeholder, a
 * topic hint and a red invalid-time message. Each value is built once, when the object is first
 * used, through composableLambdaInstance with a constant key and the tracking flag off. It is then
 * cast to a plain function type that takes the receiver scope where there is one, the Composer and
 * an Int of change flags, so callers can pass the same instance into a composable slot on every
 * recomposition.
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

/**
 * Each field name repeats the key passed to composableLambdaInstance, with an underscore standing
 * for a minus sign (-161595385 becomes _161595385), so a field and its key can be matched by eye.
 */
object `ComposableSingletons$BriefSettingsScreenKt` {
    /**
     * Red "Delete" label for a slot with a RowScope receiver; the colour is read from
     * LocalErmColors each time the lambda composes, so it follows whatever palette the surrounding
     * theme provides.
     */
    internal val `lambda$_161595385`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -161595385,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Удалить",
                    color = LocalErmColors.current.red,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Read-only list of data sources and how each one is connected.
     */
    internal val `lambda$_1556297260`: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1556297260,
            false,
            @Composable { _: ColumnScope ->
                SourceRow(
                    "Календарь Android",
                    "Через системные разрешения",
                )
                // Health Connect uses the same connection method as the calendar, system
                // permissions; rows appear top to bottom in the order they are called here.
                SourceRow(
                    "Здоровье Health Connect",
                    "Через системные разрешения",
                )
                // Mail is the only source described as connected through OAuth, and the row quotes
                // the chat phrase, «подключи почту», that starts it.
                SourceRow(
                    "Почта",
                    "Через OAuth (в чате — «подключи почту»)",
                )
                // Weather is listed as OpenWeather with no authorization; it is the last row
                // before the note on data sent to servers.
                SourceRow(
                    "Погода",
                    "OpenWeather, без авторизации",
                )
                // What leaves the device for server-side analysis.
                Text(
                    text =
                        "Для отчётов и ответов в чате на серверы Ермолая отправляются данные " +
                            "событий календаря (идентификатор, название, время и место) и " +
                            "агрегаты разрешённых показателей здоровья. Текст писем отправляется, " +
                            "чтобы Ермолай нашёл важное.",
                    color = LocalErmColors.current.inkMute,
                    fontSize = 12.sp,
                )
            },
        ) as (ColumnScope, Composer, Int) -> Unit

    /**
     * Bold "+" for a RowScope slot; it sets no colour, so Material3 Text takes its colour from the
     * surrounding content colour.
     */
    internal val `lambda$_1271768314`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1271768314,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "+",
                    fontWeight = FontWeight.Bold,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$302467321`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            302467321,
            false,
            @Composable {
                // "00:00" shows the two-field hours:minutes shape expected from the user; the
                // lambda takes no receiver, so it fits slots typed (Composer, Int) -> Unit.
                Text(
                    text = "00:00",
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$_256734948`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -256734948,
            false,
            @Composable {
                // Receiver-less hint giving sample topics ("For example: AI, investments").
                Text(
                    text = "Например: AI, инвестиции",
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$_1638685337`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -1638685337,
            false,
            @Composable {
                // Small red 10 sp "Invalid time" text; the lambda holds no condition, so whether
                // it appears is decided by whoever invokes it.
                Text(
                    text = "Неверное время",
                    color = LocalErmColors.current.red,
                    fontSize = 10.sp,
                )
            },
        ) as (Composer, Int) -> Unit
}
