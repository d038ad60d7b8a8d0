/*
 * Orders workout summaries newest first by comparing their start times in reverse.
 */
package com.fentatro.app.domain.health

import kotlin.comparisons.compareValues

private class WorkoutStartDescendingComparator<T> : Comparator<WorkoutSummary> {
    override fun compare(a: WorkoutSummary, b: WorkoutSummary): Int = compareValues(b.start, a.start)
}
