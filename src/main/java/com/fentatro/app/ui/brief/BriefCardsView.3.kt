/*
 * Builds parts of the reports brief screen in Compose: a button that expands or collapses the
 * report list, and a card for days without news. It also has Russian text helpers for counts and
 * dates. The count helpers pick one of three plural forms from the last one and two digits. The
 * date helper turns an ISO date string into a day-and-month label and falls back to "Сегодня". The
 * composables take their colors from LocalErmColors.
 */
package com.fentatro.app.ui.brief

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.confidentPress
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun ReportsExpandButton(expanded: Boolean, count: Int, onClick: () -> Unit) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(15.dp)
    // One interaction source feeds both confidentPress and clickable, so the press scaling tracks
    // the same touch that triggers onClick.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .confidentPress(interactionSource, pressedScale = 0.988f)
            .background(colors.chip.copy(alpha = 0.72f), shape)
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The collapsed label inserts count as a bare number, without either plural helper below.
        Text(
            text = if (expanded) "Свернуть отчёт" else "Показать ещё ${count}",
            color = colors.accentForeground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 18.sp,
        )
        // The up arrow is turned 180 degrees while collapsed, so it points down to offer expanding
        // and points up once expanded.
        FlowLineIcon(
            FlowIconKind.ArrowUp,
            color = colors.accentIcon,
            modifier = Modifier.padding(start = 8.dp).size(16.dp).rotate(if (expanded) 0f else 180f),
        )
    }
}

fun reportCardsCountLabel(count: Int): String {
    // Negative input is clamped, so -3 gives "0 карточек".
    val safeCount = count.coerceAtLeast(0)
    val lastTwo = safeCount % 100
    // The 11..14 test must come before the last-digit tests, or 11 would get "карточка" and 12
    // "карточки". Traced: 21 gives lastTwo 21 and last digit 1, so "21 карточка". 112 matches the
    // teen range, giving "112 карточек". 0 falls to else, giving "0 карточек".
    val label = when {
        lastTwo in 11..14 -> "карточек"
        safeCount % 10 == 1 -> "карточка"
        safeCount % 10 in 2..4 -> "карточки"
        else -> "карточек"
    }
    return "$safeCount $label"
}

fun reportSectionsCountLabel(count: Int): String {
    val safeCount = count.coerceAtLeast(0)
    val lastTwo = safeCount % 100
    // These are the same rules as for cards: 3 gives "3 раздела", 113 gives "113 разделов" and 101
    // gives "101 раздел".
    val label = when {
        lastTwo in 11..14 -> "разделов"
        safeCount % 10 == 1 -> "раздел"
        safeCount % 10 in 2..4 -> "раздела"
        else -> "разделов"
    }
    return "$safeCount $label"
}

fun reportsBriefDateLabel(localDate: String?): String {
    // LocalDate.parse accepts only ISO yyyy-MM-dd, and a parse failure becomes null instead of
    // throwing. So a null, blank or malformed string yields "Сегодня". A valid date yields the
    // unpadded day number followed by the Russian month name.
    return localDate
        ?.takeIf { it.isNotBlank() }
        ?.let { rawDate -> runCatching { LocalDate.parse(rawDate) }.getOrNull() }
        ?.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru-RU")))
        ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.forLanguageTag("ru-RU")) else it.toString() }
        ?: "Сегодня"
}

@Composable
internal fun QuietDayCard(summary: String?, highlighted: Boolean = false) {
    val colors = LocalErmColors.current
    // The highlighted variant gets larger corners and a card fill with no border. The plain
    // variant uses a paper fill outlined by a 1dp line.
    val shape = RoundedCornerShape(if (highlighted) 22.dp else 18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (highlighted) {
                    Modifier.background(colors.card, shape)
                } else {
                    Modifier.background(colors.paper, shape).border(1.dp, colors.lineHi, shape)
                },
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Сегодня тихо", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // A null, empty or whitespace-only summary is replaced by the default quiet-day sentence.
        Text(
            text = summary.orEmpty().ifBlank { "Сегодня тихо, новостей по твоим темам нет" },
            color = colors.inkSoft,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}
