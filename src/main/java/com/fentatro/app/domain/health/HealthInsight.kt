/*
 * Carries one insight card's kind, icon, title and body, plus an optional prompt that
 * buildDetailedPrompt returns unchanged.
 */
package com.fentatro.app.domain.health

data class HealthInsight(
    val kind: Kind,
    val icon: String,
    val title: String,
    val body: String,
    val detailedPrompt: String? = null,
) {
    enum class Kind { SLEEP, ACTIVITY, ANALYSIS, CONNECT }

    fun buildDetailedPrompt(): String? = detailedPrompt
}
