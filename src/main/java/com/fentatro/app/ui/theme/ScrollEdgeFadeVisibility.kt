package com.fentatro.app.ui.theme

/** Which edges of a scrolling container should show an overflow fade. */
data class ScrollEdgeFadeVisibility(val top: Boolean, val bottom: Boolean)
