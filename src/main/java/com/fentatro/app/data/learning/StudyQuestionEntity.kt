/*
 * Stores study questions as rows of a Room table, each holding its prompt, options, correct index,
 * source details and running answer counts.
 */
package com.fentatro.app.data.learning

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a course row also deletes its questions, and the index on courseId lets SQLite find a
 * course's questions without scanning the whole table.
 */
@Entity(
    tableName = "study_questions",
    foreignKeys = [
        ForeignKey(
            entity = StudyCourseEntity::class,
            parentColumns = ["id"],
            childColumns = ["courseId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("courseId")],
)
/**
 * Answer counters start at zero and the last-answer fields at null, so a new row reads as never
 * attempted.
 */
data class StudyQuestionEntity(
    @PrimaryKey val id: String,
    val courseId: String,
    val prompt: String,
    val optionsJson: String,
    val correctOptionIndex: Int,
    val explanation: String = "",
    val sourcePage: Int? = null,
    val sourceLabel: String = "",
    val sourceQuote: String = "",
    val attempts: Int = 0,
    val correctAnswers: Int = 0,
    val lastSelectedIndex: Int? = null,
    val lastAnsweredAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long
)
