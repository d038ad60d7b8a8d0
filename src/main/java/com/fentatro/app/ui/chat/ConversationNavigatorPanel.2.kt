/*
 * Draws a floating conversation panel that shows either a map of the dialog or a search view,
 * depending on the caller's searchMode flag. The caller owns the flag and the query text, and the
 * panel only reports changes through the callbacks. Message selection from either view goes to
 * onNavigateToMessage. The header and the body are two AnimatedContent blocks keyed on the same
 * flag with the same timing, so they swap together. The body height is worked out on each
 * composition from the screen height and the keyboard inset, and an optional memory row sits below
 * the body.
 */
package com.fentatro.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.ErmSurfaceDepthRole
import com.fentatro.app.ui.theme.ermSurfaceElevation
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.softNeumorphicSurface
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * onNewConversation is forwarded to the map body as onContextSwitch. The memory row appears only
 * when memoryCount and onMemoryClick are both supplied.
 */
@Composable
fun ConversationNavigatorPanel(
    snapshot: ConversationNavigatorSnapshot,
    searchResults: List<ConversationNavigatorSearchResult>,
    searchQuery: String,
    searchMode: Boolean,
    onSearchQueryChange: (String) -> Unit,
    onSearchModeChange: (Boolean) -> Unit,
    onNavigateToMessage: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onNewConversation: (() -> Unit)? = null,
    memoryCount: Int? = null,
    onMemoryClick: (() -> Unit)? = null,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val searchFocusRequester = remember { FocusRequester() }
    // The back handler and the header's back and close lambdas read these holders through .value.
    // They therefore call the newest callbacks the caller passed, even if the lambdas were
    // captured in an earlier composition.
    val currentOnSearchModeChange = rememberUpdatedState(onSearchModeChange)
    val currentOnSearchQueryChange = rememberUpdatedState(onSearchQueryChange)
    val currentOnClose = rememberUpdatedState(onClose)
    // A single duration serves every fade and size tween below. It comes from the theme helper,
    // given the reduce-animations flag and a 180 ms base, so header and body animations stay in
    // step.
    val panelSpecDuration = motionDurationMillis(reduceAnimations, 180)
    // The keyboard inset is converted to dp via toDp().value, so this and the heights derived from
    // it are dp values. It is 0 when no keyboard is shown.
    val imeHeightPx = with(density) { WindowInsets.ime.getBottom(density).toDp().value }
    // With the keyboard open the panel may shrink further.
    val minPanelHeightPx = if (imeHeightPx > 0f) 112f else 180f
    // The available height is screen height minus keyboard, but never less than the minimum panel
    // height plus a 64 margin. Without the keyboard that floor is 244, and with it the floor is
    // 176.
    val availableFloatingHeightPx = (configuration.screenHeightDp - imeHeightPx).coerceAtLeast(minPanelHeightPx + 64f)
    // The body takes 58% of the available height minus 64, clamped to the minimum and 376. With an
    // 800 screen and no keyboard, 800*0.58-64 = 400 is capped to 376. With a 300 keyboard, the 500
    // available gives 226. With 50 available, the floor of 176 gives 38.08, which is raised to
    // 112.
    val panelHeightPx = (availableFloatingHeightPx * 0.58f - 64f).coerceIn(
        minimumValue = minPanelHeightPx,
        maximumValue = 376f,
    )
    val panelHeight = panelHeightPx.dp
    // The system back gesture is intercepted only while search is active. It leaves search through
    // exitSearch with the same arguments as the header's back action, so the two exits behave
    // alike.
    BackHandler(enabled = searchMode) {
        exitSearch(
            focusManager,
            keyboardController,
            currentOnSearchQueryChange,
            currentOnSearchModeChange,
        )
    }
    // The effect restarts whenever searchMode changes, but it acts only on entry to search. There
    // it focuses the requester handed to NavigatorSearchHeader and asks for the keyboard. Leaving
    // search is handled by exitSearch instead.
    LaunchedEffect(searchMode) {
        if (searchMode) {
            searchFocusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // Width is capped at 480. focusGroup groups the panel's children for focus traversal, and
    // paneTitle lets accessibility services announce the panel as a pane. Children keep separate
    // semantics because mergeDescendants is false.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 480.dp)
            // Нейморфная плавающая поверхность на цветах Paper/LineHi.
            .softNeumorphicSurface(colors.paper, colors.lineHi, RoundedCornerShape(24.dp), ermSurfaceElevation(ErmSurfaceDepthRole.Floating))
            .focusGroup()
            .semantics(mergeDescendants = false) { paneTitle = "Карта диалога" },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header crossfades between the title row and the search field. The size change is
        // animated with the same tween, and clip = false keeps content from being clipped while
        // the size animates.
        AnimatedContent(
            targetState = searchMode,
            transitionSpec = {
                (
                    fadeIn(androidx.compose.animation.core.tween(panelSpecDuration, easing = FentatroMotion.standardEasing)) togetherWith
                    fadeOut(androidx.compose.animation.core.tween(panelSpecDuration, easing = FentatroMotion.exitEasing))
                    ).using(SizeTransform(clip = false) { _, _ ->
                    androidx.compose.animation.core.tween(panelSpecDuration, easing = FentatroMotion.standardEasing)
                })
            },
            label = "conversation-navigator-header",
            contentAlignment = Alignment.Center,
        ) { target ->
            if (!target) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Карта диалога",
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                        color = colors.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Entering search goes straight through the current onSearchModeChange.
                    // Exiting goes through exitSearch, which also receives the focus manager and
                    // keyboard controller.
                    NavigatorIconButton(Icons.Outlined.Search, "ПОИСК ПО ДИАЛОГУ") { onSearchModeChange(true) }
                    Spacer(Modifier.width(4.dp))
                    NavigatorIconButton(Icons.Outlined.Close, "ЗАКРЫТЬ", onClick = { currentOnClose.value() })
                }
            } else {
                NavigatorSearchHeader(
                    query = searchQuery,
                    inputRequester = searchFocusRequester,
                    onQueryChange = onSearchQueryChange,
                    onBack = {
                        exitSearch(
                            focusManager,
                            keyboardController,
                            currentOnSearchQueryChange,
                            currentOnSearchModeChange,
                        )
                    },
                    onClose = { currentOnClose.value() },
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colors.line.copy(alpha = 0.56f),
        )
        // Both bodies get the same maxHeight, so switching modes does not change the height
        // budget. Content is anchored to the top while the size animates.
        AnimatedContent(
            targetState = searchMode,
            modifier = Modifier.fillMaxWidth(),
            transitionSpec = {
                (
                    fadeIn(androidx.compose.animation.core.tween(panelSpecDuration, easing = FentatroMotion.standardEasing)) togetherWith
                    fadeOut(androidx.compose.animation.core.tween(panelSpecDuration, easing = FentatroMotion.exitEasing))
                    ).using(SizeTransform(clip = false) { _, _ ->
                    androidx.compose.animation.core.tween(panelSpecDuration, easing = FentatroMotion.standardEasing)
                })
            },
            label = "conversation-navigator-body",
            contentAlignment = Alignment.TopCenter,
        ) { target ->
            if (!target) {
                NavigatorMapBody(
                    snapshot = snapshot,
                    maxHeight = panelHeight,
                    onMessageSelected = onNavigateToMessage,
                    onContextSwitch = onNewConversation,
                )
            } else {
                NavigatorSearchBody(
                    query = searchQuery,
                    results = searchResults,
                    maxHeight = panelHeight,
                    onResultClick = { messageId ->
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        onNavigateToMessage(messageId)
                    },
                )
            }
        }

        // A null, zero or negative count hides both the divider and the memory row. A missing
        // onMemoryClick does the same.
        val memoryActionCount = memoryCount?.takeIf { it > 0 }
        if (memoryActionCount != null && onMemoryClick != null) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = colors.line.copy(alpha = 0.56f),
            )
            ChatCenterMemoryRow(
                count = memoryActionCount,
                onMemoryClick = onMemoryClick,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
        }
    }
}
