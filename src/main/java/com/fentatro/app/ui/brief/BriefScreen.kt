/*
 * Shows the daily brief as a pull-to-refresh list that switches between a spinner, an error card,
 * the brief cards and an empty placeholder, all driven by the view model's state flow. A load is
 * started when the screen first composes, and every later load goes through the same loadBrief
 * call: a pull passes true, a retry passes whether cards are already shown, and the empty-state
 * button passes nothing. hasVisibleCards decides whether the brief counts as content. That
 * decision gates the spinner, the cards and the retry mode. The top bar, ambient background and
 * status-bar inset are added only when showTopBar is true.
 */
package com.fentatro.app.ui.brief

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.components.EmptyStateCard
import com.fentatro.app.ui.components.EmptyStateLayout
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.components.failedActionState
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground
import com.fentatro.app.ui.theme.scrollEdgeFade

@Composable
fun BriefScreen(
    onBack: () -> Unit,
    onCardClick: (String) -> Unit = {},
    showTopBar: Boolean = true,
    model: BriefViewModel = hiltViewModel()
) {
    val uiState by model.state.collectAsStateWithLifecycle()

    // Keyed on the model, so loadBrief runs once per view model instance entering composition and
    // not on each recomposition.
    LaunchedEffect(model) {
        model.loadBrief()
    }

    // Recomputed on every recomposition from the current state. It stays true while a reload runs
    // over an existing brief, so those cards remain on screen.
    val hasContent = hasVisibleCards(uiState)
    val listState = rememberLazyListState()
    val colors = LocalErmColors.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (showTopBar) Modifier.ambientPageBackground(AmbientPageRole.Settings).statusBarsPadding() else Modifier)
    ) {
        if (showTopBar) {
            BriefTopBar(onBack = onBack)
        }

        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { model.loadBrief(true) },
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .scrollEdgeFade(listState, colors.bg),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = if (showTopBar) 32.dp else 24.dp
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The spinner appears only when nothing is showable yet. A reload over a brief
                // with cards shows the cards instead.
                if (uiState.isInitialLoading && !hasContent) {
                    item(key = "brief-loading") {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // The error card can sit above the cards. If cards exist, retry calls
                // loadBrief(true); otherwise it calls loadBrief(false).
                uiState.error?.let { error ->
                    item(key = "brief-error") {
                        ActionStateCard(
                            failedActionState(error, "Не удалось обновить отчёт"),
                            Modifier.fillMaxWidth(),
                            hasContent,
                            primaryActionLabel = "Повторить",
                            onPrimaryAction = { model.loadBrief(hasContent) }
                        )
                    }
                }

                // Copied to a local val so the null check smart-casts it for BriefCardsView.
                val brief = uiState.brief
                // A brief with no cards and quietDay false fails this check. It falls through to
                // the empty state once loading has stopped.
                if (brief != null && hasContent) {
                    item(key = "brief-content") {
                        BriefCardsView(
                            response = brief,
                            modifier = Modifier.fillMaxWidth(),
                            onOpen = onCardClick,
                            presentation = BriefCardsPresentation.REPORTS
                        )
                    }
                } else if (!uiState.isInitialLoading && !uiState.isRefreshing && uiState.error == null) {
                    item(key = "brief-empty") {
                        BriefEmptyState(onRetry = { model.loadBrief() })
                    }
                }
            }
        }
    }
}

/**
 * True when the brief has cards to show or is marked as a quiet day.
 */
internal fun hasVisibleCards(uiState: BriefUiState): Boolean {
    // Returns false for a null brief. Empty cards with quietDay true gives true, and empty cards
    // with quietDay false gives false.
    val brief = uiState.brief ?: return false
    return brief.cards.isNotEmpty() || brief.quietDay
}

/**
 * The title column has weight 1f, so it takes all width left after the back button, the 42dp tile
 * and the trailing spacer.
 */
@Composable
private fun BriefTopBar(
    onBack: () -> Unit
) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CanonicalBackButton(onClick = onBack)
        FlowIconTile(
            kind = FlowIconKind.Brief,
            size = 42.dp,
            cornerRadius = 13.dp,
            iconSize = 21.dp
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                "Сегодня",
                color = colors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 27.sp,
                modifier = Modifier.semantics { heading() }
            )
            Text(
                "Личный отчёт по делам и сигналам",
                color = colors.inkMute,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
        // The trailing gap is 8dp of arrangement spacing plus this 4dp, inside the row's 16dp end
        // padding.
        Spacer(Modifier.size(4.dp))
    }
}

/**
 * The button's onRetry is wired to loadBrief() with no argument, the same call made on first
 * composition.
 */
@Composable
private fun BriefEmptyState(onRetry: () -> Unit) {
    EmptyStateCard(
        title = "Пока всё спокойно",
        subtitle = "Новые дела и важные сигналы появятся здесь после обновления.",
        modifier = Modifier.fillMaxWidth(),
        vector = Icons.Outlined.AutoAwesome,
        layout = EmptyStateLayout.Centered,
        actionLabel = "Обновить",
        onAction = onRetry
    )
}
