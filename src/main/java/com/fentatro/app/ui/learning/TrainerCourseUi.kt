/*
 * Immutable display model for one course, with its title, its source, its card, question and due
 * counts, and its progress held two ways.
 */
package com.fentatro.app.ui.learning

data class TrainerCourseUi(
    val id: String,
    val title: String,
    val summary: String,
    val sourceName: String,
    val cardCount: Int,
    val questionCount: Int,
    val dueCount: Int,
    val progress: Float,
    val progressPercent: Int,
)
