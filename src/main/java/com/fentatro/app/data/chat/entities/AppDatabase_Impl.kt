package com.fentatro.app.data.chat.entities

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.fentatro.app.data.learning.StudyDao
import com.fentatro.app.data.learning.StudyDao_Impl
import com.fentatro.app.data.projects.ProjectDao
import com.fentatro.app.data.projects.ProjectDao_Impl
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = arrayOf("androidx.room.RoomProcessor"))
@Suppress(names = arrayOf("UNCHECKED_CAST", "DEPRECATION",
        "REDUNDANT_PROJECTION", "REMOVAL"))
public class AppDatabase_Impl : AppDatabase() {
  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _profileDao: Lazy<ProfileDao> = lazy {
    ProfileDao_Impl(this)
  }

  private val _openLoopDao: Lazy<OpenLoopDao> = lazy {
    OpenLoopDao_Impl(this)
  }

  private val _dailyQuestionDao: Lazy<DailyQuestionDao> = lazy {
    DailyQuestionDao_Impl(this)
  }

  private val _projectDao: Lazy<ProjectDao> = lazy {
    ProjectDao_Impl(this)
  }

  private val _studyDao: Lazy<StudyDao> = lazy {
    StudyDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(22,
        "e1f609cc3dfa97a8a854a54e606c2fc9", "988410dae413074ffed72e2384198b4b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `sessionId` TEXT, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `imageUrl` TEXT, `imageUrls` TEXT NOT NULL, `videoUrl` TEXT, `isGeneratingMedia` INTEGER NOT NULL, `generatedMediaType` TEXT, `mediaPrompt` TEXT, `memoryUsed` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `webSearchQuery` TEXT, `webSearchSources` TEXT NOT NULL, `webSearchImage` TEXT, `chatFeatureKind` TEXT, `chatFeatureSafeText` TEXT, `chatFeatureInputKind` TEXT, `chatFeatureTransportSensitive` INTEGER NOT NULL, `hiddenModelContext` TEXT, `documentAttachmentName` TEXT, `documentAttachmentFileId` TEXT, `documentAttachments` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_sessionId_createdAt` ON `messages` (`sessionId`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_createdAt` ON `messages` (`createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `projectId` TEXT, `parentSessionId` TEXT, `branchedFromMessageId` TEXT, `pendingBranchContext` TEXT, `agentContextJson` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profile` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `city` TEXT NOT NULL, `interests` TEXT NOT NULL, `morningBriefEnabled` INTEGER NOT NULL, `morningBriefTime` TEXT NOT NULL, `eveningBriefEnabled` INTEGER NOT NULL, `eveningBriefTime` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `integration_suggestions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `integrationKey` TEXT NOT NULL, `status` TEXT NOT NULL, `suggestedAt` TEXT NOT NULL, `decidedAt` TEXT, `declineCount` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `brief_engagement` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `blockType` TEXT NOT NULL, `shownCount` INTEGER NOT NULL, `readCount` INTEGER NOT NULL, `skipCount` INTEGER NOT NULL, `lastShownAt` TEXT, `priorityOverride` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `open_loops` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `category` TEXT NOT NULL, `sourceSessionId` TEXT, `sourceMessageId` TEXT, `status` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `remindedAt` TEXT, `snoozedUntil` TEXT, `completedAt` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_questions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `questionText` TEXT NOT NULL, `category` TEXT NOT NULL, `askedAt` TEXT NOT NULL, `answered` INTEGER NOT NULL, `answerText` TEXT, `answerFactId` TEXT, `skipped` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `icon` TEXT NOT NULL, `colorArgb` INTEGER NOT NULL, `instructions` TEXT NOT NULL, `instructionsEnabled` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_notes` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `sourceSessionId` TEXT, `sourceMessageId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_tasks` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `status` TEXT NOT NULL, `dueAt` INTEGER, `priority` INTEGER NOT NULL, `sourceSessionId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_files` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `filename` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `contentUri` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_courses` (`id` TEXT NOT NULL, `accountHash` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `sourceMimeType` TEXT NOT NULL, `sourceUri` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_courses_accountHash_updatedAt` ON `study_courses` (`accountHash`, `updatedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_cards` (`id` TEXT NOT NULL, `courseId` TEXT NOT NULL, `front` TEXT NOT NULL, `back` TEXT NOT NULL, `sourcePage` INTEGER, `sourceLabel` TEXT NOT NULL, `sourceQuote` TEXT NOT NULL, `dueAt` INTEGER NOT NULL, `intervalDays` INTEGER NOT NULL, `easeFactor` REAL NOT NULL, `repetitions` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `lastReviewedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`courseId`) REFERENCES `study_courses`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_cards_courseId_dueAt` ON `study_cards` (`courseId`, `dueAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_questions` (`id` TEXT NOT NULL, `courseId` TEXT NOT NULL, `prompt` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `correctOptionIndex` INTEGER NOT NULL, `explanation` TEXT NOT NULL, `sourcePage` INTEGER, `sourceLabel` TEXT NOT NULL, `sourceQuote` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `correctAnswers` INTEGER NOT NULL, `lastSelectedIndex` INTEGER, `lastAnsweredAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`courseId`) REFERENCES `study_courses`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_questions_courseId` ON `study_questions` (`courseId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1f609cc3dfa97a8a854a54e606c2fc9')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `user_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `integration_suggestions`")
        connection.execSQL("DROP TABLE IF EXISTS `brief_engagement`")
        connection.execSQL("DROP TABLE IF EXISTS `open_loops`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_questions`")
        connection.execSQL("DROP TABLE IF EXISTS `projects`")
        connection.execSQL("DROP TABLE IF EXISTS `project_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `project_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `project_files`")
        connection.execSQL("DROP TABLE IF EXISTS `study_courses`")
        connection.execSQL("DROP TABLE IF EXISTS `study_cards`")
        connection.execSQL("DROP TABLE IF EXISTS `study_questions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageUrls", TableInfo.Column("imageUrls", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isGeneratingMedia", TableInfo.Column("isGeneratingMedia", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("generatedMediaType", TableInfo.Column("generatedMediaType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mediaPrompt", TableInfo.Column("mediaPrompt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("memoryUsed", TableInfo.Column("memoryUsed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("webSearchQuery", TableInfo.Column("webSearchQuery", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("webSearchSources", TableInfo.Column("webSearchSources", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("webSearchImage", TableInfo.Column("webSearchImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatFeatureKind", TableInfo.Column("chatFeatureKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatFeatureSafeText", TableInfo.Column("chatFeatureSafeText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatFeatureInputKind", TableInfo.Column("chatFeatureInputKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatFeatureTransportSensitive", TableInfo.Column("chatFeatureTransportSensitive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("hiddenModelContext", TableInfo.Column("hiddenModelContext", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentAttachmentName", TableInfo.Column("documentAttachmentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentAttachmentFileId", TableInfo.Column("documentAttachmentFileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentAttachments", TableInfo.Column("documentAttachments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_sessionId_createdAt", false, listOf("sessionId", "createdAt"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_createdAt", false, listOf("createdAt"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.fentatro.app.data.chat.entities.ChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("lastMessage", TableInfo.Column("lastMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("projectId", TableInfo.Column("projectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("parentSessionId", TableInfo.Column("parentSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("branchedFromMessageId", TableInfo.Column("branchedFromMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("pendingBranchContext", TableInfo.Column("pendingBranchContext", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("agentContextJson", TableInfo.Column("agentContextJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(com.fentatro.app.data.chat.entities.ChatSessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserProfile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("city", TableInfo.Column("city", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("interests", TableInfo.Column("interests", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("morningBriefEnabled", TableInfo.Column("morningBriefEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("morningBriefTime", TableInfo.Column("morningBriefTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("eveningBriefEnabled", TableInfo.Column("eveningBriefEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("eveningBriefTime", TableInfo.Column("eveningBriefTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile)
        val _existingUserProfile: TableInfo = read(connection, "user_profile")
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_profile(com.fentatro.app.data.chat.entities.UserProfileEntity).
              | Expected:
              |""".trimMargin() + _infoUserProfile + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfile)
        }
        val _columnsIntegrationSuggestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIntegrationSuggestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrationSuggestions.put("integrationKey", TableInfo.Column("integrationKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrationSuggestions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrationSuggestions.put("suggestedAt", TableInfo.Column("suggestedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrationSuggestions.put("decidedAt", TableInfo.Column("decidedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntegrationSuggestions.put("declineCount", TableInfo.Column("declineCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIntegrationSuggestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIntegrationSuggestions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIntegrationSuggestions: TableInfo = TableInfo("integration_suggestions", _columnsIntegrationSuggestions, _foreignKeysIntegrationSuggestions, _indicesIntegrationSuggestions)
        val _existingIntegrationSuggestions: TableInfo = read(connection, "integration_suggestions")
        if (!_infoIntegrationSuggestions.equals(_existingIntegrationSuggestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |integration_suggestions(com.fentatro.app.data.chat.entities.IntegrationSuggestionEntity).
              | Expected:
              |""".trimMargin() + _infoIntegrationSuggestions + """
              |
              | Found:
              |""".trimMargin() + _existingIntegrationSuggestions)
        }
        val _columnsBriefEngagement: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBriefEngagement.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBriefEngagement.put("blockType", TableInfo.Column("blockType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBriefEngagement.put("shownCount", TableInfo.Column("shownCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBriefEngagement.put("readCount", TableInfo.Column("readCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBriefEngagement.put("skipCount", TableInfo.Column("skipCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBriefEngagement.put("lastShownAt", TableInfo.Column("lastShownAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBriefEngagement.put("priorityOverride", TableInfo.Column("priorityOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBriefEngagement: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBriefEngagement: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBriefEngagement: TableInfo = TableInfo("brief_engagement", _columnsBriefEngagement, _foreignKeysBriefEngagement, _indicesBriefEngagement)
        val _existingBriefEngagement: TableInfo = read(connection, "brief_engagement")
        if (!_infoBriefEngagement.equals(_existingBriefEngagement)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |brief_engagement(com.fentatro.app.data.chat.entities.BriefEngagementEntity).
              | Expected:
              |""".trimMargin() + _infoBriefEngagement + """
              |
              | Found:
              |""".trimMargin() + _existingBriefEngagement)
        }
        val _columnsOpenLoops: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOpenLoops.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("sourceSessionId", TableInfo.Column("sourceSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("sourceMessageId", TableInfo.Column("sourceMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("remindedAt", TableInfo.Column("remindedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("snoozedUntil", TableInfo.Column("snoozedUntil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOpenLoops.put("completedAt", TableInfo.Column("completedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOpenLoops: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOpenLoops: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOpenLoops: TableInfo = TableInfo("open_loops", _columnsOpenLoops, _foreignKeysOpenLoops, _indicesOpenLoops)
        val _existingOpenLoops: TableInfo = read(connection, "open_loops")
        if (!_infoOpenLoops.equals(_existingOpenLoops)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |open_loops(com.fentatro.app.data.chat.entities.OpenLoopEntity).
              | Expected:
              |""".trimMargin() + _infoOpenLoops + """
              |
              | Found:
              |""".trimMargin() + _existingOpenLoops)
        }
        val _columnsDailyQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("questionText", TableInfo.Column("questionText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("askedAt", TableInfo.Column("askedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("answered", TableInfo.Column("answered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("answerText", TableInfo.Column("answerText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("answerFactId", TableInfo.Column("answerFactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyQuestions.put("skipped", TableInfo.Column("skipped", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailyQuestions: TableInfo = TableInfo("daily_questions", _columnsDailyQuestions, _foreignKeysDailyQuestions, _indicesDailyQuestions)
        val _existingDailyQuestions: TableInfo = read(connection, "daily_questions")
        if (!_infoDailyQuestions.equals(_existingDailyQuestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_questions(com.fentatro.app.data.chat.entities.DailyQuestionEntity).
              | Expected:
              |""".trimMargin() + _infoDailyQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingDailyQuestions)
        }
        val _columnsProjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("colorArgb", TableInfo.Column("colorArgb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("instructions", TableInfo.Column("instructions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("instructionsEnabled", TableInfo.Column("instructionsEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjects: TableInfo = TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects)
        val _existingProjects: TableInfo = read(connection, "projects")
        if (!_infoProjects.equals(_existingProjects)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |projects(com.fentatro.app.data.projects.ProjectEntity).
              | Expected:
              |""".trimMargin() + _infoProjects + """
              |
              | Found:
              |""".trimMargin() + _existingProjects)
        }
        val _columnsProjectNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjectNotes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("sourceSessionId", TableInfo.Column("sourceSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("sourceMessageId", TableInfo.Column("sourceMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectNotes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjectNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjectNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjectNotes: TableInfo = TableInfo("project_notes", _columnsProjectNotes, _foreignKeysProjectNotes, _indicesProjectNotes)
        val _existingProjectNotes: TableInfo = read(connection, "project_notes")
        if (!_infoProjectNotes.equals(_existingProjectNotes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |project_notes(com.fentatro.app.data.projects.ProjectNoteEntity).
              | Expected:
              |""".trimMargin() + _infoProjectNotes + """
              |
              | Found:
              |""".trimMargin() + _existingProjectNotes)
        }
        val _columnsProjectTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjectTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("sourceSessionId", TableInfo.Column("sourceSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectTasks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjectTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjectTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjectTasks: TableInfo = TableInfo("project_tasks", _columnsProjectTasks, _foreignKeysProjectTasks, _indicesProjectTasks)
        val _existingProjectTasks: TableInfo = read(connection, "project_tasks")
        if (!_infoProjectTasks.equals(_existingProjectTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |project_tasks(com.fentatro.app.data.projects.ProjectTaskEntity).
              | Expected:
              |""".trimMargin() + _infoProjectTasks + """
              |
              | Found:
              |""".trimMargin() + _existingProjectTasks)
        }
        val _columnsProjectFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjectFiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("filename", TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("contentUri", TableInfo.Column("contentUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjectFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjectFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjectFiles: TableInfo = TableInfo("project_files", _columnsProjectFiles, _foreignKeysProjectFiles, _indicesProjectFiles)
        val _existingProjectFiles: TableInfo = read(connection, "project_files")
        if (!_infoProjectFiles.equals(_existingProjectFiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |project_files(com.fentatro.app.data.projects.ProjectFileEntity).
              | Expected:
              |""".trimMargin() + _infoProjectFiles + """
              |
              | Found:
              |""".trimMargin() + _existingProjectFiles)
        }
        val _columnsStudyCourses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyCourses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("accountHash", TableInfo.Column("accountHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("sourceName", TableInfo.Column("sourceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("sourceMimeType", TableInfo.Column("sourceMimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCourses.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStudyCourses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudyCourses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStudyCourses.add(TableInfo.Index("index_study_courses_accountHash_updatedAt", false, listOf("accountHash", "updatedAt"), listOf("ASC", "ASC")))
        val _infoStudyCourses: TableInfo = TableInfo("study_courses", _columnsStudyCourses, _foreignKeysStudyCourses, _indicesStudyCourses)
        val _existingStudyCourses: TableInfo = read(connection, "study_courses")
        if (!_infoStudyCourses.equals(_existingStudyCourses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_courses(com.fentatro.app.data.learning.StudyCourseEntity).
              | Expected:
              |""".trimMargin() + _infoStudyCourses + """
              |
              | Found:
              |""".trimMargin() + _existingStudyCourses)
        }
        val _columnsStudyCards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyCards.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("courseId", TableInfo.Column("courseId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("front", TableInfo.Column("front", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("back", TableInfo.Column("back", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("sourcePage", TableInfo.Column("sourcePage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("sourceLabel", TableInfo.Column("sourceLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("sourceQuote", TableInfo.Column("sourceQuote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("easeFactor", TableInfo.Column("easeFactor", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("repetitions", TableInfo.Column("repetitions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("lapses", TableInfo.Column("lapses", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("lastReviewedAt", TableInfo.Column("lastReviewedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyCards.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStudyCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysStudyCards.add(TableInfo.ForeignKey("study_courses", "CASCADE", "NO ACTION", listOf("courseId"), listOf("id")))
        val _indicesStudyCards: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStudyCards.add(TableInfo.Index("index_study_cards_courseId_dueAt", false, listOf("courseId", "dueAt"), listOf("ASC", "ASC")))
        val _infoStudyCards: TableInfo = TableInfo("study_cards", _columnsStudyCards, _foreignKeysStudyCards, _indicesStudyCards)
        val _existingStudyCards: TableInfo = read(connection, "study_cards")
        if (!_infoStudyCards.equals(_existingStudyCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_cards(com.fentatro.app.data.learning.StudyCardEntity).
              | Expected:
              |""".trimMargin() + _infoStudyCards + """
              |
              | Found:
              |""".trimMargin() + _existingStudyCards)
        }
        val _columnsStudyQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyQuestions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("courseId", TableInfo.Column("courseId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("correctOptionIndex", TableInfo.Column("correctOptionIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("sourcePage", TableInfo.Column("sourcePage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("sourceLabel", TableInfo.Column("sourceLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("sourceQuote", TableInfo.Column("sourceQuote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("correctAnswers", TableInfo.Column("correctAnswers", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("lastSelectedIndex", TableInfo.Column("lastSelectedIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("lastAnsweredAt", TableInfo.Column("lastAnsweredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStudyQuestions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStudyQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysStudyQuestions.add(TableInfo.ForeignKey("study_courses", "CASCADE", "NO ACTION", listOf("courseId"), listOf("id")))
        val _indicesStudyQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStudyQuestions.add(TableInfo.Index("index_study_questions_courseId", false, listOf("courseId"), listOf("ASC")))
        val _infoStudyQuestions: TableInfo = TableInfo("study_questions", _columnsStudyQuestions, _foreignKeysStudyQuestions, _indicesStudyQuestions)
        val _existingStudyQuestions: TableInfo = read(connection, "study_questions")
        if (!_infoStudyQuestions.equals(_existingStudyQuestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_questions(com.fentatro.app.data.learning.StudyQuestionEntity).
              | Expected:
              |""".trimMargin() + _infoStudyQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingStudyQuestions)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "sessions",
        "user_profile", "integration_suggestions", "brief_engagement", "open_loops",
        "daily_questions", "projects", "project_notes", "project_tasks", "project_files",
        "study_courses", "study_cards", "study_questions")
  }

  public override fun clearAllTables() {
    super.performClear(true, "messages", "sessions", "user_profile", "integration_suggestions",
        "brief_engagement", "open_loops", "daily_questions", "projects", "project_notes",
        "project_tasks", "project_files", "study_courses", "study_cards", "study_questions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileDao::class, ProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OpenLoopDao::class, OpenLoopDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyQuestionDao::class, DailyQuestionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProjectDao::class, ProjectDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StudyDao::class, StudyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun profileDao(): ProfileDao = _profileDao.value

  public override fun openLoopDao(): OpenLoopDao = _openLoopDao.value

  public override fun dailyQuestionDao(): DailyQuestionDao = _dailyQuestionDao.value

  public override fun projectDao(): ProjectDao = _projectDao.value

  public override fun studyDao(): StudyDao = _studyDao.value
}
