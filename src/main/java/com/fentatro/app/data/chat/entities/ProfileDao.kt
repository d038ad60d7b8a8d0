/*
 * Room queries for three tables: one user profile row fixed at id 1, integration suggestions
 * ranked by highest confidence first, and brief engagement rows keyed by block type. Suspend
 * methods do a single lookup or write, while the Flow methods emit again whenever their table
 * changes.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    // User profile.
    @Query("SELECT * FROM user_profile WHERE id = 1")
    suspend fun getProfile(): UserProfileEntity?

    @Query("SELECT * FROM user_profile WHERE id = 1")
    fun observeProfile(): Flow<UserProfileEntity?>

    /**
     * REPLACE overwrites the whole row, so the caller must pass every field, not just the changed
     * ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(profile: UserProfileEntity)

    // Integration suggestions.
    @Query("SELECT * FROM integration_suggestions ORDER BY confidence DESC")
    fun observeSuggestions(): Flow<List<IntegrationSuggestionEntity>>

    @Query("SELECT * FROM integration_suggestions WHERE key = :key")
    suspend fun getSuggestion(key: String): IntegrationSuggestionEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertSuggestion(suggestion: IntegrationSuggestionEntity): Long

    /**
     * The IGNORE insert above keeps an existing key's row and returns -1, so an existing
     * suggestion only changes through this update, which matches on the primary key.
     */
    @Update
    suspend fun updateSuggestion(suggestion: IntegrationSuggestionEntity)

    @Query("DELETE FROM integration_suggestions WHERE key = :key")
    suspend fun deleteSuggestion(key: String)

    // Brief engagement.
    @Query("SELECT * FROM brief_engagement ORDER BY blockType")
    fun observeEngagement(): Flow<List<BriefEngagementEntity>>

    @Query("SELECT * FROM brief_engagement WHERE blockType = :blockType")
    suspend fun getEngagement(blockType: String): BriefEngagementEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEngagement(engagement: BriefEngagementEntity): Long

    @Update
    suspend fun updateEngagement(engagement: BriefEngagementEntity)
}
