package com.fentatro.app.data.chat.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tracks the lifecycle of one integration suggestion.
 *
 * [integrationKey] identifies the suggested integration.
 *
 * [status] starts as "pending" until the suggestion is decided; [decidedAt]
 * records when that happened and [declineCount] counts declines for the key.
 */
@Entity(tableName = "integration_suggestions")
data class IntegrationSuggestionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    /** Stable key of the suggested integration. */
    val integrationKey: String,
    /** Lifecycle state, "pending" until decided. */
    val status: String = "pending",
    val suggestedAt: String,
    val decidedAt: String? = null,
    /** Per-key decline count. */
    val declineCount: Int = 0,
)
