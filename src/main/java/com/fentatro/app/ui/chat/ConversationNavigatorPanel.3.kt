/*
 * Drives the header and body of a conversation navigator panel that switches between a map view
 * and a search view. The header and body composables each choose their content from searchActive.
 * Header actions lead to exitSearch or closePanel, and message taps in either body go through
 * navigateToMessage. Callbacks held in State are read only when an action fires, so the newest
 * lambda runs. Each of these actions, and the wrapped dismiss, clears focus with force and hides
 * the soft keyboard.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// This file is an excerpt of ConversationNavigatorPanel.kt. It holds the helpers that close and
// exit the conversation navigator search and navigate to a message, the header, and the animated
// header and body content. Members declared in other parts of the file and used here:
//   private fun NavigatorSearchHeader(query: String, requester: FocusRequester, onQueryChange: (String) -> Unit, onBack: () -> Unit, onClose: () -> Unit)
//   private fun NavigatorIconButton(icon: ImageVector, label: String, onClick: () -> Unit)
//   private fun NavigatorMapBody(snapshot: ConversationNavigatorSnapshot, height: Dp, onMessageClick: (String) -> Unit, onDismiss: (() -> Unit)?)
//   private fun NavigatorSearchBody(query: String, results: List<ConversationNavigatorSearchResult>, height: Dp, onMessageClick: (String) -> Unit)
//   private fun Modifier.semanticsHeading(): Modifier
//   private fun readBoolCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit
//   private fun readStringCallback(state: State<(String) -> Unit>): (String) -> Unit
//   private fun readUnitCallback(state: State<() -> Unit>): () -> Unit

private fun readBoolCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

/**
 * Reading state.value at call time, not when the lambda is built, means a callback replaced after
 * composition is still the one invoked.
 */
private fun readStringCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun readUnitCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Leaves search mode but keeps the panel open: it resets the query and turns search off through
 * the State-held callbacks, then drops focus and hides the keyboard.
 */
internal fun exitSearch(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    queryState: State<(String) -> Unit>,
    searchActiveState: State<(Boolean) -> Unit>
) {
    // The query is cleared before search is switched off, so the search body never shows a stale
    // query.
    readStringCallback(queryState)("")
    readBoolCallback(searchActiveState)(false)
    // force = true clears focus even if the focused search field would refuse to give it up.
    focusManager.clearFocus(force = true)
    // A null controller, when no keyboard controller is available, simply skips hiding.
    keyboardController?.hide()
}

/**
 * Closes the whole panel. Unlike exitSearch, each reset here is conditional and the dismiss
 * callback runs last.
 */
private fun closePanel(
    query: String,
    shouldCollapseKeyboardMode: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    queryState: State<(String) -> Unit>,
    searchActiveState: State<(Boolean) -> Unit>,
    dismissState: State<() -> Unit>
) {
    // Only a non-empty query triggers a callback, so closing with an empty field sends no extra
    // query update.
    if (query.isNotEmpty()) readStringCallback(queryState)("")
    // Search mode is reset only when shouldCollapseKeyboardMode is true; otherwise the active flag
    // stays as it was when the panel closes.
    if (shouldCollapseKeyboardMode) readBoolCallback(searchActiveState)(false)
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    // Dismiss comes after focus and keyboard cleanup, so the keyboard is already hidden when the
    // panel goes away.
    readUnitCallback(dismissState)()
}

/**
 * Shared by the search and map bodies, so jumping to a message from either view behaves the same.
 */
private fun navigateToMessage(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onMessageClick: (String) -> Unit,
    messageId: String
) {
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    // The message id is passed to the caller unchanged, after the keyboard is gone.
    onMessageClick(messageId)
}

/**
 * Shows the search header while search is active and the plain title header otherwise. Back exits
 * search only, while close dismisses the panel.
 */
@Composable
private fun AnimatedContentScope.NavigatorHeaderContent(
    searchActive: Boolean,
    query: String,
    requester: FocusRequester,
    onQueryChange: (String) -> Unit,
    onSearchActiveChange: (Boolean) -> Unit,
    queryState: State<(String) -> Unit>,
    searchActiveState: State<(Boolean) -> Unit>,
    dismissState: State<() -> Unit>,
    shouldCollapseKeyboardMode: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    if (searchActive) {
        // Typed text is cut to MAX_NAVIGATOR_SEARCH_QUERY_LENGTH by take, so longer input is
        // truncated and shorter input passes through unchanged.
        NavigatorSearchHeader(
            query,
            requester,
            // Search queries are capped at 128 characters.
            { value -> onQueryChange(value.take(MAX_NAVIGATOR_SEARCH_QUERY_LENGTH)) },
            { exitSearch(focusManager, keyboardController, queryState, searchActiveState) },
            {
                closePanel(
                    query, shouldCollapseKeyboardMode, focusManager, keyboardController,
                    queryState, searchActiveState, dismissState
                )
            }
        )
    } else {
        // The search button only turns searchActive on. Focusing the field is left to the search
        // header through requester.
        NavigatorHeader(
            onSearch = { onSearchActiveChange(true) },
            onClose = {
                closePanel(
                    query, shouldCollapseKeyboardMode, focusManager, keyboardController,
                    queryState, searchActiveState, dismissState
                )
            }
        )
    }
}

/**
 * Shows search results while search is active and the conversation map otherwise. Taps in both
 * views route through navigateToMessage.
 */
@Composable
private fun AnimatedContentScope.NavigatorBodyContent(
    searchActive: Boolean,
    query: String,
    results: List<ConversationNavigatorSearchResult>,
    height: Dp,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onMessageClick: (String) -> Unit,
    snapshot: ConversationNavigatorSnapshot,
    onDismiss: (() -> Unit)?
) {
    if (searchActive) {
        NavigatorSearchBody(query, results, height) { messageId ->
            navigateToMessage(focusManager, keyboardController, onMessageClick, messageId)
        }
    } else {
        NavigatorMapBody(
            snapshot,
            height,
            { messageId -> navigateToMessage(focusManager, keyboardController, onMessageClick, messageId) },
            // Dismissing also drops focus and hides the keyboard.
            onDismiss?.let { dismiss ->
                {
                    focusManager.clearFocus(force = true)
                    keyboardController?.hide()
                    dismiss()
                }
            }
        )
    }
}

/**
 * Title row of the map view: a heading on the left and the search and close buttons pushed to the
 * right edge.
 */
@Composable
internal fun NavigatorHeader(onSearch: () -> Unit, onClose: () -> Unit) {
    val colors = LocalErmColors.current
    // The small end padding leaves the close button's touch area close to the edge, while the
    // title keeps a wider start inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .padding(start = 18.dp, end = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // semanticsHeading marks the title as a heading for accessibility navigation.
        Text(
            text = "Карта диалога",
            modifier = Modifier.semanticsHeading(),
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = (-0.12).sp,
            lineHeight = 20.sp
        )
        // A weighted Spacer takes all the leftover width, which pushes both icon buttons to the
        // end of the row.
        Spacer(Modifier.weight(1f))
        NavigatorIconButton(Icons.Outlined.Search, "Поиск по сообщениям", onSearch)
        NavigatorIconButton(Icons.Outlined.Close, "Закрыть карту диалога", onClose)
    }
}
