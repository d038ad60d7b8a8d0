/*
 * Groups memory totals, recent facts and category counts, and every field defaults to zero or
 * empty.
 */
package com.fentatro.app.domain.models

data class MemorySummary(
    val total: Int = 0,
    val recentFacts: List<MemoryFact> = emptyList(),
    val categoryCounts: List<CategoryCount> = emptyList(),
    val byCategory: Map<String, Int> = emptyMap(),
)
