/*
 * Renders a brief as cards grouped by section and lets the user hide cards as done or snoozed,
 * remembering those choices in private SharedPreferences. BriefCardsView builds a per-brief key
 * suffix, loads the hidden ids into a MutableState, filters and groups the cards, and shows at
 * most three cards until expanded. markCardDone and snoozeCard write to preferences, add the id to
 * that same state so the card vanishes on the next recomposition, and then call the caller's
 * callback. Snoozed ids are stored with a date string and are dropped once that date no longer
 * matches today.
 */
package com.fentatro.app.ui.brief

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.BriefResponse
import com.fentatro.app.domain.models.BriefSection
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Lays out brief cards grouped by section, with done and snooze handling and a show-more toggle.
@Composable
internal fun BriefCardsView(
    response: BriefResponse,
    modifier: Modifier = Modifier,
    onDone: (String) -> Unit = {},
    onSnooze: (String) -> Unit = {},
    onOpen: (String) -> Unit = {},
    presentation: BriefCardsPresentation = BriefCardsPresentation.EMBEDDED
) {
    val colors = LocalErmColors.current
    val context = LocalContext.current
    // One preferences file holds the actions for every brief, and the daySource suffix on each key
    // keeps them apart.
    val preferences = remember(context) {
        context.getSharedPreferences("brief_card_actions", Context.MODE_PRIVATE)
    }
    // Falls back from briefId to localDate to generatedAtISO. Only when all three are null does it
    // hash the card ids, for example cards "a" and "b" give "a|b".hashCode(), so the same card
    // list maps to the same keys.
    val daySource = remember(response.briefId, response.localDate, response.generatedAtISO, response.cards) {
        response.briefId
            ?: response.localDate
            ?: response.generatedAtISO
            ?: response.cards.joinToString("|") { it.id }.hashCode().toString()
    }
    val doneKey = "done_$daySource"
    val snoozedKey = "snoozed_$daySource"
    val snoozedDateKey = "snoozed_date_$daySource"
    // Locale.ROOT keeps the digits ASCII on any device locale, so the string compares exactly with
    // the stored snooze date. It is computed once per composition.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()) }
    // Snoozed ids only count for the day they were stored; a new day clears them.
    val hiddenIds = remember(daySource) {
        // Done ids always count. If the stored snooze date differs from today, the old snoozed set
        // is removed and the date is reset here, as a side effect of the first read for this
        // brief.
        mutableStateOf(
            preferences.getStringSet(doneKey, emptySet()).orEmpty() +
                if (preferences.getString(snoozedDateKey, null) == today) preferences.getStringSet(snoozedKey, emptySet()).orEmpty()
                else emptySet<String>().also {
                    preferences.edit().putString(snoozedDateKey, today).remove(snoozedKey).apply()
                }
        )
    }
    // hiddenIds.value is a key, so hiding a card recomputes this list.
    val visibleCards = remember(response.cards, hiddenIds.value) {
        response.cards.filterNot { it.id in hiddenIds.value }
    }
    val cardsBySection = remember(visibleCards) {
        // Every section gets an entry, possibly empty, ordered by importance from highest.
        // sortedByDescending is stable, so ties keep their original order.
        BriefSection.entries.associateWith { section ->
            visibleCards.filter { it.section == section }.sortedByDescending { it.importance }
        }
    }
    // Cards whose section equals no BriefSection entry are shown after all sections, without a
    // header.
    val unknownCards = remember(visibleCards) {
        visibleCards.filter { card -> BriefSection.entries.none { it == card.section } }
    }
    // The lambda is remembered so card views get a stable instance. onDone is a key, so a new
    // caller callback is picked up.
    val onDoneCurrent = remember(doneKey, snoozedKey, preferences, snoozedDateKey, hiddenIds, onDone) {
        { cardId: String ->
            markCardDone(onDone, doneKey, snoozedKey, preferences, snoozedDateKey, today, hiddenIds, cardId)
        }
    }
    val onSnoozeCurrent = remember(doneKey, snoozedKey, preferences, snoozedDateKey, hiddenIds, onSnooze) {
        { cardId: String ->
            snoozeCard(onSnooze, doneKey, snoozedKey, preferences, snoozedDateKey, today, hiddenIds, cardId)
        }
    }
    // The saveable state survives configuration changes, and a different daySource starts
    // collapsed again.
    val expandedState = rememberSaveable(daySource) { mutableStateOf(false) }
    val expanded = expandedState.value
    val cardLimit = if (expanded) Int.MAX_VALUE else 3
    // Counts cards of unknown section too, so they can be what triggers the toggle.
    val hasMore = visibleCards.size > 3
    val reportsMode = presentation == BriefCardsPresentation.REPORTS

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (reportsMode) {
            ReportsOverviewCard(
                response = response,
                cardsCount = visibleCards.size,
                sectionsCount = visibleCards.map { it.section }.distinct().size
            )
        }
        // The quiet-day message wins when nothing is visible. The second branch covers a brief
        // that had cards but all of them were hidden by the user.
        if (response.quietDay && visibleCards.isEmpty()) {
            QuietDayCard(response.message, highlighted = reportsMode)
        } else if (response.cards.isNotEmpty() && visibleCards.isEmpty()) {
            QuietDayCard(
                summary = "Все карточки обработаны. Новые появятся после следующего обновления.",
                highlighted = reportsMode
            )
        }
        // The card limit is shared across sections, then the cards without a known section.
        var remaining = cardLimit
        // With limit 3, a first section of 2 cards and a second of 4, the first shows 2, the
        // second shows 1, and later sections show nothing and get no header.
        BriefSection.entries.forEach { hiddenSection ->
            val sectionCards = cardsBySection[hiddenSection].orEmpty()
            val rendered = if (sectionCards.size > remaining) sectionCards.take(remaining) else sectionCards
            remaining -= rendered.size
            if (rendered.isNotEmpty()) {
                // The reports header gets the section's full count, which here would be 4 even
                // though only 1 card is shown.
                if (reportsMode) ReportsSectionHeader(hiddenSection, sectionCards.size)
                else SectionHeader(hiddenSection.title)
                rendered.forEach { card ->
                    if (reportsMode) {
                        ReportsBriefCardView(
                            card = card,
                            onDone = onDoneCurrent,
                            onSnooze = onSnoozeCurrent,
                            onOpen = onOpen
                        )
                    } else {
                        BriefCardView(
                            card = card,
                            onDone = onDoneCurrent,
                            onSnooze = onSnoozeCurrent,
                            onOpen = onOpen
                        )
                    }
                }
            }
        }
        // Unknown-section cards get only what the sections left over, so when collapsed they show
        // only if the sections hold fewer than three cards.
        val unknownRendered = if (unknownCards.size > remaining) unknownCards.take(remaining) else unknownCards
        unknownRendered.forEach { card ->
            if (reportsMode) {
                ReportsBriefCardView(
                    card = card,
                    onDone = onDoneCurrent,
                    onSnooze = onSnoozeCurrent,
                    onOpen = onOpen
                )
            } else {
                BriefCardView(
                    card = card,
                    onDone = onDoneCurrent,
                    onSnooze = onSnoozeCurrent,
                    onOpen = onOpen
                )
            }
        }
        // With 5 visible cards and the list collapsed this gives 2, shown as "+2". It is 0 when
        // expanded.
        val remainingCount = if (expanded) 0 else (visibleCards.size - 3).coerceAtLeast(0)
        if (hasMore) {
            val toggleExpanded = remember(expandedState) {
                {
                    expandedState.value = !expandedState.value
                }
            }
            if (reportsMode) {
                ReportsExpandButton(
                    expanded = expanded,
                    count = remainingCount,
                    onClick = toggleExpanded
                )
            } else {
                Text(
                    text = if (expanded) "Свернуть" else "Показать все (+$remainingCount)",
                    color = colors.accentForeground,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.paper, RoundedCornerShape(16.dp))
                        .border(1.dp, colors.lineHi, RoundedCornerShape(16.dp))
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = toggleExpanded)
                        .padding(vertical = 12.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Stores the card id in the done set of this brief, hides it at once and notifies the caller.
 */
internal fun markCardDone(
    onDone: (String) -> Unit,
    doneKey: String,
    snoozedKey: String,
    preferences: SharedPreferences,
    snoozedDateKey: String,
    today: String,
    hiddenIds: MutableState<Set<String>>,
    cardId: String,
) {
    // The done set is read from preferences rather than from hiddenIds, because hiddenIds also
    // holds snoozed ids. "+" builds a new set, and adding an id that is already there leaves the
    // set unchanged.
    val done = preferences.getStringSet(doneKey, emptySet()).orEmpty() + cardId
    // apply updates the in-memory preferences at once and writes to disk in the background.
    preferences.edit().putStringSet(doneKey, done).apply()
    // Assigning a new set triggers recomposition, which refilters visibleCards without this card.
    hiddenIds.value = hiddenIds.value + cardId
    onDone(cardId)
}

/**
 * Stores the card id in today's snoozed set of this brief, hides it at once and notifies the
 * caller. A snoozed set left from another day is replaced.
 */
internal fun snoozeCard(
    onSnooze: (String) -> Unit,
    doneKey: String,
    snoozedKey: String,
    preferences: SharedPreferences,
    snoozedDateKey: String,
    today: String,
    hiddenIds: MutableState<Set<String>>,
    cardId: String,
) {
    // A missing or different stored date starts from an empty set, so snoozes from another day are
    // not carried over.
    val current = if (preferences.getString(snoozedDateKey, null) == today) {
        preferences.getStringSet(snoozedKey, emptySet()).orEmpty()
    } else {
        emptySet()
    }
    // The date and the set go through one editor, so they are applied together.
    preferences.edit()
        .putString(snoozedDateKey, today)
        .putStringSet(snoozedKey, current + cardId)
        .apply()
    hiddenIds.value = hiddenIds.value + cardId
    // The caller is notified only after the card is stored and hidden locally.
    onSnooze(cardId)
}
