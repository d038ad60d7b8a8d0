/*
 * Holds a list of visible items of any type T and an integer remainingCount.
 */
package com.fentatro.app.ui.fentatro

data class DashboardItemWindow<T>(
    val visibleItems: List<T>,
    val remainingCount: Int,
)
