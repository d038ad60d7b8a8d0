/*
 * Room row for the single user profile at id 1, the id ProfileDao reads, with interests kept as
 * text defaulting to "[]".
 */
package com.fentatro.app.data.chat.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey val id: Int = 1,
    val name: String = "",
    val city: String = "",
    val interests: String = "[]",
    val morningBriefEnabled: Boolean = false,
    val morningBriefTime: String = "08:00",
    val eveningBriefEnabled: Boolean = false,
    val eveningBriefTime: String = "21:00",
)
