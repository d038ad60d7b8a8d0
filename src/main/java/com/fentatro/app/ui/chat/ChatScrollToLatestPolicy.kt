package com.fentatro.app.ui.chat

/** The jump-to-latest button is offered when the list can still scroll down and is at rest. */
internal fun shouldOfferScrollToLatest(snapshot: ChatScrollToLatestSnapshot): Boolean =
    snapshot.hasMessages && snapshot.canScrollForward && !snapshot.scrollInProgress
