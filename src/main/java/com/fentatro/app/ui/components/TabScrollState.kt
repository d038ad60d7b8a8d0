package com.fentatro.app.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Per-tab lazy-list scroll state. Keying `rememberSaveable` by the tab key
 * lets each tab keep its own scroll position when its content leaves and
 * re-enters composition.
 */
@Composable
fun rememberTabLazyListState(tabKey: Any): LazyListState =
    rememberSaveable(tabKey, saver = LazyListState.Saver) { LazyListState() }
