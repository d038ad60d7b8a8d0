package com.fentatro.app.data.chat.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored record for a daily question that was asked of the user.
 *
 * Columns:
 *  - [questionText]: the text of the question
 *  - [category]: a short category tag for the question
 *  - [askedAt]: ISO-8601 timestamp of when the question was asked
 *  - [answered]: false by default; set once the user answers
 *  - [answerText]: the user's answer, if any
 *  - [answerFactId]: id of the fact linked to the answer, if any
 *  - [skipped]: true when the user skipped the question
 */
@Entity(tableName = "daily_questions")
data class DailyQuestionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val questionText: String,
    val category: String,
    val askedAt: String,
    val answered: Boolean = false,
    val answerText: String? = null,
    val answerFactId: String? = null,
    val skipped: Boolean = false,
)
