/*
 * Renders the heading of a brief report list: an overview block with the brief's date, its card
 * and section counts and a one-line status, plus a header row for each section. Both composables
 * take their colours from LocalErmColors, so they follow whatever theme the caller supplies. The
 * caller passes the counts separately from the response. The status line compares cardsCount with
 * response.cards, so cardsCount can be smaller than that list.
 */
package com.fentatro.app.ui.brief

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.BriefResponse
import com.fentatro.app.domain.models.BriefSection
import com.fentatro.app.ui.theme.ErmColors
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun ReportsOverviewCard(
    response: BriefResponse,
    cardsCount: Int,
    sectionsCount: Int
) {
    // Reads the theme palette from the composition local; the colour names below refer to its
    // fields.
    val colors: ErmColors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the date all leftover width, which pushes the counts text to the
            // right edge.
            Text(
                text = reportsBriefDateLabel(response.localDate),
                modifier = Modifier.weight(1f),
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 23.sp
            )
            Text(
                text = buildString {
                    append(reportCardsCountLabel(cardsCount))
                    // The separator and section count appear only when both counts are positive.
                    // For example, 4 cards and 2 sections show both labels joined by a middle dot,
                    // while 0 cards shows only the cards label.
                    if (sectionsCount > 0 && cardsCount > 0) {
                        append(" \u00b7 ")
                        append(reportSectionsCountLabel(sectionsCount))
                    }
                },
                color = colors.inkMute,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp
            )
        }
        Text(
            text = when {
                response.quietDay && cardsCount == 0 -> "Новых срочных сигналов нет"
                cardsCount == 0 && response.cards.isNotEmpty() -> "Все карточки уже обработаны"
                else -> "Главное на сегодня без лишнего шума"
            },
            color = colors.inkMute,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

@Composable
internal fun ReportsSectionHeader(
    section: BriefSection,
    count: Int
) {
    val colors: ErmColors = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 7.dp, end = 2.dp, bottom = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 5dp filled circle in the accent colour serves as the section's bullet.
        Box(
            modifier = Modifier
                .size(5.dp)
                .background(colors.accentIcon, CircleShape)
        )
        Text(
            text = section.title,
            modifier = Modifier.weight(1f),
            color = colors.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp
        )
        // The count is printed as a bare number and stays at the right, because the title's
        // weight(1f) takes the remaining width.
        Text(
            text = count.toString(),
            color = colors.inkMute,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
