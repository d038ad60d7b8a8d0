/*
 * Briefly shows the scroll-to-latest prompt: it is hidden at once if not offered, otherwise shown
 * after 180 ms and hidden 4200 ms later.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun watchScrollToLatest(
    snapshot: ChatScrollToLatestSnapshot,
    showScrollToLatest: MutableState<Boolean>
) {
    if (!shouldOfferScrollToLatest(snapshot)) {
        showScrollToLatest.value = false
        return
    }

    delay(180L)
    showScrollToLatest.value = true
    delay(4200L)
    showScrollToLatest.value = false
}
