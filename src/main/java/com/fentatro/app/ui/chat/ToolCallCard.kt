/*
 * Maps a tool call's name to status copy, a header activity kind and an icon, then draws them as
 * chat bubbles: a full card for one tool or a stacked card listing several. toolConversationCopy
 * and toolIcon each test lowercase substrings of the name in a fixed order, and the first match
 * wins. The two tables are separate, so one name can fall into different groups in each. Both card
 * layouts choose the title in the order failed, done, running, and use the copy's detail line when
 * the tool's summary is blank. ToolActivityIndicator shows an error or check icon once a tool
 * finishes, and three pulsing dots while it runs.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.onboarding.screens.FentatroLogoMark
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis

import java.util.Locale

import kotlin.math.cos

/**
 * Text for one tool group: activeTitle while the tool runs, doneTitle once it finishes, detail as
 * the subtitle when no summary exists, and headerStatus for the chat header. typingActivity
 * defaults to Reading, so any group that omits it reports Reading.
 */
internal data class ToolConversationCopy(
    val activeTitle: String,
    val doneTitle: String,
    val detail: String,
    val headerStatus: String,
    val typingActivity: ChatHeaderActivity = ChatHeaderActivity.Reading,
)

/**
 * Picks the copy for a tool name by testing substrings in branch order, and the first true branch
 * wins. For example, "gmail_create_draft" hits the draft branch before the mail branch and gets
 * the letter-drafting copy with Communicating. Any name that matches nothing, including an empty
 * one, gets the generic else copy.
 */
internal fun toolConversationCopy(name: String): ToolConversationCopy {
    /**
     * Surrounding whitespace is trimmed and case is lowered with Locale.ROOT, so a device locale
     * such as Turkish cannot change how letters like "I" lower-case. " Web_Search " therefore
     * becomes "web_search".
     */
    val normalized = name.trim().lowercase(Locale.ROOT)
    return when {
        // "search" counts only as the whole name. A name such as "search_events" skips this branch
        // and later reaches the event branch through "event".
        normalized.contains("web_search") || normalized == "search" -> ToolConversationCopy(
            activeTitle = "Проверю в интернете",
            doneTitle = "Актуальные данные нашёл",
            detail = "Сверяюсь с несколькими источниками",
            headerStatus = "ищу актуальные данные…",
            typingActivity = ChatHeaderActivity.Searching,
        )
        // Any name containing "fetch" lands here, including ones without the web_ prefix.
        normalized.contains("web_fetch") || normalized.contains("fetch") -> ToolConversationCopy(
            activeTitle = "Открою нужную страницу",
            doneTitle = "Страницу изучил",
            detail = "Читаю содержимое и выделяю главное",
            headerStatus = "изучаю страницу…",
            typingActivity = ChatHeaderActivity.Reading,
        )
        normalized.contains("flight") || normalized.contains("avia") -> ToolConversationCopy(
            activeTitle = "Поищу подходящие билеты",
            doneTitle = "Варианты перелёта нашёл",
            detail = "Сравниваю маршруты, время и цены",
            headerStatus = "сравниваю авиабилеты…",
            typingActivity = ChatHeaderActivity.Searching,
        )
        // Names mentioning video or animation are excluded, so "animate_image" falls through to
        // the video branch below instead of getting image copy.
        normalized.contains("image") && !normalized.contains("video") && !normalized.contains("animate") -> ToolConversationCopy(
            activeTitle = "Создам изображение",
            doneTitle = "Изображение готово",
            detail = "Собираю композицию по твоему описанию",
            headerStatus = "создаю изображение…",
            typingActivity = ChatHeaderActivity.CreatingImage,
        )
        // Also catches the video and animation names that the image branch rejected.
        normalized.contains("video") || normalized.contains("animate") -> ToolConversationCopy(
            activeTitle = "Подготовлю видео",
            doneTitle = "Видео готово",
            detail = "Собираю движение и финальный кадр",
            headerStatus = "создаю видео…",
            typingActivity = ChatHeaderActivity.CreatingVideo,
        )
        // This check sits before the mail branch so that drafting tools get letter-writing copy
        // instead of the inbox-reading copy.
        normalized.contains("draft") -> ToolConversationCopy(
            activeTitle = "Подготовлю письмо",
            doneTitle = "Черновик письма готов",
            detail = "Формулирую кратко и по делу",
            headerStatus = "готовлю письмо…",
            typingActivity = ChatHeaderActivity.Communicating,
        )
        // "mail" already covers "gmail" and "email" as substrings, so those extra checks match the
        // same names.
        normalized.contains("gmail") || normalized.contains("mail") || normalized.contains("email") -> ToolConversationCopy(
            activeTitle = "Загляну в почту",
            doneTitle = "Почту посмотрел",
            detail = "Ищу важное и непрочитанное",
            headerStatus = "проверяю почту…",
            typingActivity = ChatHeaderActivity.Communicating,
        )
        // "task" matches here first, so a name like "create_task_reminder" gets calendar copy
        // rather than the reminder copy below.
        normalized.contains("calendar") || normalized.contains("task") -> ToolConversationCopy(
            activeTitle = "Сверюсь с календарём",
            doneTitle = "Календарь проверил",
            detail = "Проверяю встречи, задачи и свободное время",
            headerStatus = "сверяюсь с календарём…",
            typingActivity = ChatHeaderActivity.Organizing,
        )
        normalized.contains("reminder") -> ToolConversationCopy(
            activeTitle = "Проверю напоминания",
            doneTitle = "Напоминания проверил",
            detail = "Смотрю сроки и ближайшие задачи",
            headerStatus = "проверяю напоминания…",
            typingActivity = ChatHeaderActivity.Organizing,
        )
        // The same copy serves memory reads and writes, because the done title says memory was
        // updated either way.
        normalized.contains("memory") -> ToolConversationCopy(
            activeTitle = "Проверю память",
            doneTitle = "Память обновил",
            detail = "Сверяю факты, которые помогают ответить точнее",
            headerStatus = "сверяюсь с памятью…",
            typingActivity = ChatHeaderActivity.Reading,
        )
        // "activity" is a broad substring, so any tool name containing it lands here. Only names
        // matching none of the earlier branches reach this check.
        normalized.contains("health") || normalized.contains("activity") -> ToolConversationCopy(
            activeTitle = "Посмотрю показатели",
            doneTitle = "Показатели проверил",
            detail = "Беру только доступные данные здоровья",
            headerStatus = "проверяю показатели…",
            typingActivity = ChatHeaderActivity.Reading,
        )
        normalized.contains("sport") || normalized.contains("match") -> ToolConversationCopy(
            activeTitle = "Сверю расписание матчей",
            doneTitle = "Расписание сверил",
            detail = "Проверяю команды, время и результаты",
            headerStatus = "сверяю матчи…",
            typingActivity = ChatHeaderActivity.Searching,
        )
        normalized.contains("kudago") || normalized.contains("event") -> ToolConversationCopy(
            activeTitle = "Поищу интересные события",
            doneTitle = "Подходящие события нашёл",
            detail = "Сверяю даты, места и актуальность",
            headerStatus = "ищу события…",
            typingActivity = ChatHeaderActivity.Searching,
        )
        normalized.contains("vkusvill") || normalized.contains("product") || normalized.contains("cart") || normalized.contains("recipe") -> ToolConversationCopy(
            activeTitle = "Посмотрю продукты",
            doneTitle = "Подходящие продукты нашёл",
            detail = "Проверяю состав, наличие и варианты",
            headerStatus = "смотрю продукты…",
            typingActivity = ChatHeaderActivity.Searching,
        )
        // No typingActivity is passed, so the header shows Reading for these tools.
        normalized.contains("nutrition") || normalized.contains("exercise") || normalized.contains("fitness") -> ToolConversationCopy(
            activeTitle = "Подберу подходящий вариант",
            doneTitle = "Рекомендации подготовил",
            detail = "Учитываю цель и доступные данные",
            headerStatus = "подбираю рекомендации…",
        )
        normalized.contains("weather") || normalized.contains("forecast") -> ToolConversationCopy(
            activeTitle = "Проверю погоду",
            doneTitle = "Прогноз проверил",
            detail = "Смотрю актуальные данные и вероятность осадков",
            headerStatus = "проверяю погоду…",
            typingActivity = ChatHeaderActivity.Searching,
        )
        // Covers arithmetic and money tools together. "exchange_rate" is matched in full, so a
        // name that only contains "exchange" does not reach this branch.
        normalized.contains("calculate") || normalized.contains("math") || normalized.contains("currency") || normalized.contains("finance") || normalized.contains("exchange_rate") -> ToolConversationCopy(
            activeTitle = "Сверю расчёт",
            doneTitle = "Расчёт готов",
            detail = "Проверяю значения и аккуратно считаю результат",
            headerStatus = "считаю результат…",
            typingActivity = ChatHeaderActivity.Calculating,
        )
        // No typingActivity is passed, so the default Reading applies.
        normalized.contains("telecom") || normalized.contains("router") || normalized.contains("network") || normalized.contains("balance") -> ToolConversationCopy(
            activeTitle = "Проверю подключение",
            doneTitle = "Подключение проверил",
            detail = "Смотрю состояние сети и данные абонента",
            headerStatus = "проверяю подключение…",
        )
        // Last named group before the generic fallback, so a name reaches it only if every earlier
        // substring test failed.
        normalized.contains("document") || normalized.contains("file") -> ToolConversationCopy(
            activeTitle = "Изучу документ",
            doneTitle = "Документ изучил",
            detail = "Читаю содержимое и собираю главное",
            headerStatus = "изучаю документ…",
            typingActivity = ChatHeaderActivity.Reading,
        )
        else -> ToolConversationCopy(
            activeTitle = "Подключу нужный инструмент",
            doneTitle = "Всё необходимое проверил",
            detail = "Выполняю действие и вернусь с результатом",
            headerStatus = "работаю с источником…",
        )
    }
}

/**
 * Builds the full copy and returns only its header line, so the header and the card always agree
 * for the same name.
 */
internal fun toolHeaderStatus(name: String): String = toolConversationCopy(name).headerStatus

/**
 * Single-tool bubble. The avatar mark sits on the left, and beside it is a bordered gradient panel
 * with an icon, a status label, a title, an activity indicator and a two-line subtitle.
 */
@Composable
fun ToolCallCard(
    tool: ToolStatus,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Recomputed on every recomposition. It is a pure lookup, so the result changes only when
    // tool.name does.
    val copy = toolConversationCopy(tool.name)
    // The 8dp top-start corner is smaller than the other 22dp corners, so the bubble's sharp
    // corner sits next to the logo mark.
    val shape = RoundedCornerShape(topStart = 8.dp, topEnd = 22.dp, bottomStart = 22.dp, bottomEnd = 22.dp)
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier.fillMaxWidth(),
    ) {
        FentatroLogoMark(size = 26)
        Spacer(Modifier.width(8.dp))
        // Takes 94% of the width left after the mark and spacer. animateContentSize smooths height
        // changes, for example when a longer done title or summary replaces the running text. Its
        // duration goes through motionDurationMillis with the reduce-animations flag and 180 ms.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .animateContentSize(animationSpec = tween(durationMillis = motionDurationMillis(reduceAnimations, 180), easing = FentatroMotion.standardEasing))
                .background(
                    Brush.linearGradient(
                        listOf(colors.surface1, colors.accent.copy(alpha = 0.10f), colors.surface1),
                    ),
                    shape = shape,
                )
                .border(1.dp, colors.accent.copy(alpha = 0.28f), shape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Icon badge. Its contentDescription is null, so accessibility relies on the text
                // and the indicator's own descriptions.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(colors.accent.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = toolIcon(tool.name),
                        contentDescription = null,
                        tint = colors.accentForeground,
                        modifier = Modifier.size(19.dp),
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Status label. failed is checked before done, so a tool marked both shows the
                    // error label.
                    Text(
                        text = when {
                            tool.failed -> "ЕРМОЛАЙ · ОШИБКА"
                            tool.done -> "ЕРМОЛАЙ · ГОТОВО"
                            else -> "ЕРМОЛАЙ · В РАБОТЕ"
                        },
                        color = colors.accentForeground,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.7.sp,
                    )
                    Text(
                        text = when {
                            // A failed tool always shows the same fixed title, whatever group its
                            // name matched.
                            tool.failed -> "Действие не завершено"
                            tool.done -> copy.doneTitle
                            else -> copy.activeTitle
                        },
                        color = colors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 19.sp,
                    )
                }
                // Placed after the weighted text column, so it keeps its natural size at the row's
                // end.
                ToolActivityIndicator(done = tool.done, failed = tool.failed)
            }
            // A summary that is null, empty or only spaces falls back to the group's detail line.
            // For example, "  " trims to "", which is blank, so detail is shown. Otherwise the
            // trimmed summary is shown, cut to two lines with an ellipsis.
            Text(
                text = tool.summary?.trim()?.takeUnless { it.isBlank() } ?: copy.detail,
                color = colors.inkMute,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Bubble listing several tool calls, one compact row each, under a header that counts them.
 */
@Composable
fun ToolCallSeriesCard(
    tools: List<ToolStatus>,
    modifier: Modifier = Modifier,
) {
    // With no tools, nothing at all is composed, so no empty bubble or avatar appears.
    if (tools.isEmpty()) return
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Same corner shape as ToolCallCard, so single and series bubbles line up visually.
    val shape = RoundedCornerShape(topStart = 8.dp, topEnd = 22.dp, bottomStart = 22.dp, bottomEnd = 22.dp)
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier.fillMaxWidth(),
    ) {
        FentatroLogoMark(size = 26)
        Spacer(Modifier.width(8.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .animateContentSize(animationSpec = tween(durationMillis = motionDurationMillis(reduceAnimations, 180), easing = FentatroMotion.standardEasing))
                .background(
                    Brush.linearGradient(
                        listOf(colors.surface1, colors.accent.copy(alpha = 0.10f), colors.surface1),
                    ),
                    shape = shape,
                )
                .border(1.dp, colors.accent.copy(alpha = 0.28f), shape)
                .padding(horizontal = 14.dp, vertical = 11.dp),
        ) {
            // The count is appended only for two or more tools. A list of 3 yields the plural
            // label ending in " · 3".
            Text(
                text = if (tools.size == 1) {
                    "ЕРМОЛАЙ · ИНСТРУМЕНТ"
                } else {
                    "ЕРМОЛАЙ · ИНСТРУМЕНТЫ · ${tools.size}"
                },
                color = colors.inkMute,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.7.sp,
            )
            // Rows follow the list's order. A status changing state recomposes its row in place.
            tools.forEach { status ->
                ToolCallSeriesRow(status = status)
            }
        }
    }
}

/**
 * Compact one-line version of ToolCallCard's body. It has a smaller badge and font, and both title
 * and subtitle are cut to a single line with an ellipsis.
 */
@Composable
private fun ToolCallSeriesRow(status: ToolStatus) {
    val colors = LocalErmColors.current
    val copy = toolConversationCopy(status.name)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(colors.accent.copy(alpha = 0.13f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = toolIcon(status.name),
                contentDescription = null,
                tint = colors.accentForeground,
                modifier = Modifier.size(17.dp),
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Same title precedence as the single card: failed, then done, then the running title.
            Text(
                text = when {
                    status.failed -> "Действие не завершено"
                    status.done -> copy.doneTitle
                    else -> copy.activeTitle
                },
                color = colors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Same blank-summary fallback as the single card, but limited to one line.
            Text(
                text = status.summary?.trim()?.takeUnless { it.isBlank() } ?: copy.detail,
                color = colors.inkMute,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        ToolActivityIndicator(done = status.done, failed = status.failed)
    }
}

/**
 * Status glyph at the end of a tool row. failed wins over done, and only the running state
 * animates.
 */
@Composable
private fun ToolActivityIndicator(
    done: Boolean,
    failed: Boolean,
) {
    val colors = LocalErmColors.current
    when {
        // The error and check icons carry spoken descriptions, unlike the decorative tool icons.
        failed -> Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = "Не удалось завершить действие",
            tint = colors.accentForeground,
            modifier = Modifier.size(20.dp),
        )
        done -> Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = "Действие выполнено",
            tint = colors.green,
            modifier = Modifier.size(20.dp),
        )
        else -> {
            // Read only in the running branch, because the finished icons never animate.
            val reduceAnimations = LocalReduceAnimations.current
            // Tracks whether the indicator is on screen so the dots only animate while visible.
            var isBubbleVisible by remember { mutableStateOf(true) }
            // Whether the dots pulse is decided by shouldRunChatBubbleInfiniteAnimation from the
            // reduce-animations flag and the tracked on-screen state.
            val shouldAnimate = shouldRunChatBubbleInfiniteAnimation(
                reduceAnimations,
                isBubbleVisible,
                true,
            )
            // The infinite transition is composed only while shouldAnimate is true. When animation
            // stops and later resumes, a fresh transition starts with phase at 0. phase runs
            // linearly from 0 to 1 every 900 ms and then jumps back to 0.
            val phase = if (shouldAnimate) {
                rememberInfiniteTransition(label = "toolActivity").animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
                    label = "toolActivityPhase",
                ).value
            } else {
                // Unused by the dots in this case, because the static alpha branch below ignores
                // phase.
                0f
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.onGloballyPositioned { bubbleCoordinates ->
                    val nextVisible = bubbleCoordinates.hasVisibleChatBubbleBounds()
                    // Writing state only when the value changes avoids triggering a recomposition
                    // on every layout pass.
                    if (isBubbleVisible != nextVisible) isBubbleVisible = nextVisible
                },
            ) {
                // Each dot's alpha follows a cosine of the phase shifted by 0.85 rad per index.
                // This keeps alpha between 0.38 and 1.0 and makes the pulse travel across the
                // dots. At phase 0, dot 0 is at 1.0, dot 1 is near 0.89 since cos 0.85 is about
                // 0.66, and dot 2 is near 0.65 since cos 1.7 is about -0.13. One full period of
                // the cosine equals one phase cycle, so the restart from 1 back to 0 has no jump.
                repeat(3) { index ->
                    val alpha = if (shouldAnimate) {
                        0.38f + 0.62f * (
                            0.5f + 0.5f * cos(
                                2f * Math.PI.toFloat() * phase + index * 0.85f
                            )
                        )
                    } else {
                        // When animation is off, all three dots hold one steady mid-level alpha.
                        0.72f
                    }
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .alpha(alpha)
                            .background(colors.primary, CircleShape),
                    )
                }
            }
        }
    }
}

/**
 * Picks the badge icon by substring in branch order, lowercasing the name without trimming it.
 * This table differs from toolConversationCopy: "web_" covers every web tool, image and video
 * share one icon, and names such as "calculate" or "animate" have no branch here. So
 * "calculate_tip" gets Calculating copy but the fallback AutoAwesome icon.
 */
private fun toolIcon(name: String): ImageVector {
    val n = name.lowercase(Locale.ROOT)
    return when {
        "web_" in n || n == "search" -> Icons.Outlined.Language
        "flight" in n || "avia" in n -> Icons.Outlined.Flight
        "image" in n || "video" in n -> Icons.Outlined.Image
        "draft" in n || "gmail" in n || "mail" in n || "email" in n -> Icons.Outlined.MailOutline
        "calendar" in n || "task" in n -> Icons.Outlined.CalendarMonth
        "reminder" in n -> Icons.Outlined.NotificationsActive
        "memory" in n -> Icons.Outlined.Memory
        "health" in n || "activity" in n -> Icons.Outlined.FavoriteBorder
        "sport" in n || "match" in n -> Icons.Outlined.SportsSoccer
        "kudago" in n || "event" in n -> Icons.Outlined.Search
        "vkusvill" in n || "product" in n || "cart" in n || "recipe" in n -> Icons.Outlined.Restaurant
        "weather" in n || "forecast" in n -> Icons.Outlined.Cloud
        "telecom" in n || "router" in n || "network" in n || "balance" in n -> Icons.Outlined.Router
        "document" in n || "file" in n -> Icons.Outlined.Description
        else -> Icons.Outlined.AutoAwesome
    }
}
