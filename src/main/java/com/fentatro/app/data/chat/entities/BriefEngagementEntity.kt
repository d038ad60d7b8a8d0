/*
 * Room entity for the brief_engagement table: one row per block type, holding counters of how
 * often it was shown, read and skipped, when it was last shown, and an optional priority override.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "brief_engagement")
data class BriefEngagementEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: Int = 0,

    @ColumnInfo(name = "block_type")
    val blockType: String,

    @ColumnInfo(name = "shown_count")
    val shownCount: Int = 0,

    @ColumnInfo(name = "read_count")
    val readCount: Int = 0,

    @ColumnInfo(name = "skip_count")
    val skipCount: Int = 0,

    @ColumnInfo(name = "last_shown_at")
    val lastShownAt: String? = null,

    @ColumnInfo(name = "priority_override")
    val priorityOverride: Int? = null
)
