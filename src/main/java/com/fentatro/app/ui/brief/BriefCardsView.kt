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
public fun BriefCardsView(
    response: BriefResponse,
    aiCalls: List<AiUiCall>,
    ozonPrices: Map<String, Double>,
    wbPrices: Map<String, Double>,
    ozonRemaining: Map<String, Int>,
    wildberriesRemaining: Map<String, Int>,
    profitMonthly: Map<String, Pair<Double, Double>>,
    profitAllTime: Map<String, Pair<Double, Double>>,
    profitFx: Map<String, String>,
    ozonWeeklyDeltaByProduct: Map<String, Int?>,
    ozonSevenDaySalesByProduct: Map<String, Int>,
    ozonAnalytics: Map<String, OzonProductAnalytics>,
    expenseResponse: ExpenseResponse?,
    searchResponse: SearchResponse?,
    phoneResponse: PhoneResponse?,
    reportProductId: String?,
    voiceResearchState: VoiceResearchUiState,
    isDay: Boolean,
    trialState: String?,
    onToggleFavorite: (String) -> Unit,
    onCloseStack: () -> Unit,
    onFindAlternatives: (ProductAdHocResearchContext?) -> Unit,
    onCallDeleted: (String) -> Unit,
    onOpenAiChat: () -> Unit,
    onOpenDiscoverPlaces: () -> Unit,
    onOpenProductCabinet: (String, String?) -> Unit,
    onOpenSubscription: () -> Unit,
    onVoicePtt: () -> Unit,
    onVoiceStop: () -> Unit,
    onVoiceChatFinish: () -> Unit,
    onVoiceChatSendPhoto: () -> Unit,
    onDebugPlayVoiceChatMessage: () -> Unit,
    voiceChatEnabled: Boolean,
    modifier: Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so the preferences handle is fetched again only when the context changes.
    val prefs: SharedPreferences = remember(
        context
    ) {
        context.getSharedPreferences("morning_brief_cards", Context.MODE_PRIVATE)
    }
    // Not keyed on the brief, so this set survives a change of response.key. It starts empty on
    // each new composition.
    val suppressedCardIds: MutableState<Set<String>> = remember() {
        mutableStateOf(emptySet())
    }
    val briefKey: String = response.key
    val key: String = "morning_brief_suppressed_" + briefKey
    val altKey: String = "morning_brief_graph_alt_" + briefKey
    val lastKeyPref: String = "morning_brief_last_key"

    // Persists the card id in the set for the chosen key and hides it from the current brief.
    fun suppressCard(cardId: String, alternative: Boolean) {
        // Blank ids are ignored, so no empty entry is persisted or hidden.
        if (cardId.isBlank()) return
        // Both set keys embed the brief key, so suppressed ids are stored per brief and never
        // carry over to a brief with a different key.
        val setKey: String = if (alternative) key else altKey
        // getStringSet may return null, which falls back to an empty set. The plus below builds a
        // new set rather than mutating the one the preferences returned.
        val current: Set<String> = prefs.getStringSet(setKey, emptySet()) ?: emptySet()
        val updated: Set<String> = current + cardId
        val editor: SharedPreferences.Editor = prefs.edit().putStringSet(setKey, updated)
        // Only the non-alternative path records which brief was last dismissed from.
        if (!alternative) {
            editor.putString(lastKeyPref, briefKey)
        }
        editor.apply()
        // apply() writes in the background, so the in-memory set hides the card at once. Adding an
        // id that is already present changes nothing.
        suppressedCardIds.value = suppressedCardIds.value + cardId
    }

    // Persists the suppression before notifying the caller.
    val onDismissCard: (String) -> Unit = { cardId: String ->
        suppressCard(cardId, false)
        onCallDeleted(cardId)
    }
    val onDismissAlternativeCard: (String) -> Unit = { cardId: String ->
        suppressCard(cardId, true)
        onToggleFavorite(cardId)
    }
    // Keyed on response.key, so it resets to false whenever a different brief arrives.
    var searchFetchDuringBrief by remember(response.key) { mutableStateOf(false) }
}

@Composable
private fun ReportsOverviewCard(
    response: BriefResponse,
    cardsCount: Int,
    sectionsCount: Int
) {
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
                    // With cardsCount 0 only the cards label shows, even if sectionsCount is 3.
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
                // Order matters. A quiet day with no cards wins. Otherwise zero counted cards
                // while response.cards is non-empty reads as all handled.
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
private fun ReportsSectionHeader(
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
        Text(
            text = count.toString(),
            color = colors.inkMute,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
