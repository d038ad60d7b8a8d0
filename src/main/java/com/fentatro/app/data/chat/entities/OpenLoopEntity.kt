/*
 * Room row for the open_loops table: an auto-numbered text item, "general" and "open" by default,
 * optionally linked to a source session and message, with times stored as strings.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "open_loops")
data class OpenLoopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val category: String = "general",
    val sourceSessionId: String? = null,
    val sourceMessageId: String? = null,
    val status: String = "open",
    val createdAt: String,
    val remindedAt: String? = null,
    val snoozedUntil: String? = null,
    val completedAt: String? = null,
)
