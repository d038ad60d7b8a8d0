/*
 * Holds fixed pieces of Compose UI: Russian headings, messages and button labels, a loading card,
 * a skeleton and a quiet-state list item. Each is wrapped once by composableLambdaInstance and
 * stored in a val of the object. Callers pass these vals as content slots, and the declared type
 * shows where each fits: Function2<Composer, Int, Unit> for plain content, Function3 with RowScope
 * for row-style slots such as button content, and Function3 with LazyItemScope for lazy-list
 * items. The Kotlin object initializes every val on first access, so no call order is needed.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.ActionStatePresentation
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Shared, capture-free composable bodies for the Fentatro screen, built once and reused on every
 * call so no new lambda object is made on recomposition.
 */
internal object ComposableSingletonsFentatroScreenKt {
    /**
     * The key passed to composableLambdaInstance identifies this body to the Compose runtime, and
     * each val here carries a distinct key. The cast exposes the returned instance as the plain
     * function type that content parameters expect, which works because that instance implements
     * the Function types of the Compose calling convention.
     */
    internal val `lambda$65111617`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 65111617,
        tracked = false,
    ) @Composable {
        // LocalErmColors is read inside the body, so the color comes from whatever theme provides
        // that local where the lambda runs, not from when the object was built. The ink color
        // marks the heading of a consent prompt about health data.
        Text(
            text = "Доступ к данным здоровья",
            color = LocalErmColors.current.ink,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$241439874`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 241439874,
        tracked = false,
    ) @Composable {
        // The body text uses inkSoft, as the messages under the other ink headings in this object
        // do. It lists which Health Connect data is read, what it is used for, and that access can
        // be revoked.
        Text(
            text = "Ермолай будет читать из Health Connect данные о сне, шагах, пульсе, активных калориях, дистанции и тренировках. Они нужны для ответов в чате, персональных сводок и отчётов. Агрегированные показатели и сведения о тренировках передаются на серверы Ермолая только для этих функций. Доступ можно отозвать в Health Connect в любой момент.",
            color = LocalErmColors.current.inkSoft,
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver goes unused, so this label fits a row-style slot without arranging
     * children. accentForeground colors the accepting action, while the decline label below uses
     * inkSoft.
     */
    internal val `lambda$535696890`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 535696890,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Согласиться и продолжить",
            color = LocalErmColors.current.accentForeground,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$888353404`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 888353404,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Не сейчас",
            color = LocalErmColors.current.inkSoft,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The second set of heading, message and two action labels covers Health Connect not being
     * installed, with the same color pattern as the consent set.
     */
    internal val `lambda$_971898784`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -971898784,
        tracked = false,
    ) @Composable {
        Text(
            text = "Health Connect не установлен",
            color = LocalErmColors.current.ink,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_795570527`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -795570527,
        tracked = false,
    ) @Composable {
        Text(
            text = "Установи или обнови Health Connect, чтобы виджет здоровья мог читать разрешённые данные.",
            color = LocalErmColors.current.inkSoft,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_501313511`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -501313511,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Установить",
            color = LocalErmColors.current.accentForeground,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_148656997`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -148656997,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Позже",
            color = LocalErmColors.current.inkSoft,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The third set asks whether to turn off Health Connect and stop updating the health widget.
     */
    internal val `lambda$_2008909185`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -2008909185,
        tracked = false,
    ) @Composable {
        Text(
            text = "Здоровье",
            color = LocalErmColors.current.ink,
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_1832580928`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1832580928,
        tracked = false,
    ) @Composable {
        Text(
            text = "Отключить Health Connect и перестать обновлять виджет здоровья?",
            color = LocalErmColors.current.inkSoft,
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The turn-off action uses red instead of accentForeground, which sets it apart from the
     * accepting actions in the two earlier sets.
     */
    internal val `lambda$_1538323912`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1538323912,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Отключить",
            color = LocalErmColors.current.red,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1185667398`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1185667398,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Оставить",
            color = LocalErmColors.current.inkSoft,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Draws ActionStateCard in its Loading kind, full width and compact, with text saying the
     * workspace is being assembled from connected services and recent events.
     */
    internal val `lambda$_74081048`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -74081048,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        ActionStateCard(
            presentation =
                ActionStatePresentation(
                    kind = ActionStateKind.Loading,
                    title = "Собираю рабочий стол",
                    message = "Проверяю подключённые сервисы и свежие события.",
                ),
            modifier = Modifier.fillMaxWidth(),
            compact = true,
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * AgentGreetingSkeleton takes no arguments, so this placeholder item is shared as it is.
     */
    internal val `lambda$1256565329`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1256565329,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        AgentGreetingSkeleton()
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Passes AgentCalmState a fixed message saying the server has not yet sent new events.
     */
    internal val `lambda$_965719749`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -965719749,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        AgentCalmState("Сервер пока не передал новых событий.")
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This and the following row labels set fontWeight but no color, so their color comes from the
     * text style or content color that the surrounding component provides.
     */
    internal val `lambda$_296443688`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -296443688,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Подключить",
            fontWeight = FontWeight.Bold,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * maxLines = 1 keeps the label on a single line beside the trailing arrow icon in the same
     * row.
     */
    internal val `lambda$_482275118`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -482275118,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Узнать больше",
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // A null contentDescription marks the arrow as decorative, so accessibility services
        // announce just the text. The AutoMirrored icon flips in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A bold setup label with no explicit color, styled like the two labels above it.
     */
    internal val `lambda$1962609193`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1962609193,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Настроить Ермолая",
            fontWeight = FontWeight.Bold,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Plain Text with the default weight and color, unlike the bold labels above.
     */
    internal val `lambda$_1888457053`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1888457053,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(text = "Обсудить")
    } as Function3<RowScope, Composer, Int, Unit>
}
