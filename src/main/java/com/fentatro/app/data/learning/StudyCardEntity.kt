/*
 * Room row for one study card, holding its two faces, an optional source citation and its
 * review-scheduling state.
 */
package com.fentatro.app.data.learning

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a course deletes its cards. The index on courseId then dueAt fits queries for one
 * course's cards by due time.
 */
@Entity(
    tableName = "study_cards",
    foreignKeys = [
        ForeignKey(
            entity = StudyCourseEntity::class,
            parentColumns = ["id"],
            childColumns = ["courseId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("courseId", "dueAt")],
)
/**
 * With the defaults, a new card starts at ease 2.5, with zero interval, repetitions and lapses.
 */
data class StudyCardEntity(
    @PrimaryKey val id: String,
    val courseId: String,
    val front: String,
    val back: String,
    val sourcePage: Int? = null,
    val sourceLabel: String = "",
    val sourceQuote: String = "",
    val dueAt: Long,
    val intervalDays: Int = 0,
    val easeFactor: Double = 2.5,
    val repetitions: Int = 0,
    val lapses: Int = 0,
    val lastReviewedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
