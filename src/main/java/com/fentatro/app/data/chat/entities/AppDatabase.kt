/*
 * Declares the Room database over fourteen entity tables for chats, profile, suggestions,
 * engagement, open loops, daily questions, projects and study. It hands out one DAO per area
 * through abstract accessors, which Room's generated implementation fills in.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.Database
import androidx.room.RoomDatabase
import com.fentatro.app.data.learning.StudyCardEntity
import com.fentatro.app.data.learning.StudyCourseEntity
import com.fentatro.app.data.learning.StudyDao
import com.fentatro.app.data.learning.StudyQuestionEntity
import com.fentatro.app.data.projects.ProjectDao
import com.fentatro.app.data.projects.ProjectEntity
import com.fentatro.app.data.projects.ProjectFileEntity
import com.fentatro.app.data.projects.ProjectNoteEntity
import com.fentatro.app.data.projects.ProjectTaskEntity

/**
 * The app's local database. AppDatabase_Impl holds the schema of version 22.
 */
@Database(
    entities = [
        ChatMessageEntity::class,
        ChatSessionEntity::class,
        UserProfileEntity::class,
        IntegrationSuggestionEntity::class,
        BriefEngagementEntity::class,
        OpenLoopEntity::class,
        DailyQuestionEntity::class,
        ProjectEntity::class,
        ProjectNoteEntity::class,
        ProjectTaskEntity::class,
        ProjectFileEntity::class,
        StudyCourseEntity::class,
        StudyCardEntity::class,
        StudyQuestionEntity::class,
    ],
    version = 22,
    exportSchema = false,
)
/**
 * Changing any entity means raising the version from 22, and Room then needs a migration for
 * existing installs. With exportSchema false, no schema file is written.
 */
abstract class AppDatabase : RoomDatabase() {
    /**
     * Its implementation runs the replace and delete-with-messages calls inside one transaction
     * each.
     */
    abstract fun chatDao(): ChatDao

    abstract fun profileDao(): ProfileDao

    abstract fun openLoopDao(): OpenLoopDao

    abstract fun dailyQuestionDao(): DailyQuestionDao

    abstract fun projectDao(): ProjectDao

    abstract fun studyDao(): StudyDao
}
