/*
 * Captures a pager page, a scrolling flag and an optional programmatic target page, which is null
 * when there is none.
 */
package com.fentatro.app.ui

internal data class MainPagerSettlement(
    val page: Int,
    val scrolling: Boolean,
    val programmaticTargetPage: Int?
)
