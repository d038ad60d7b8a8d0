package com.fentatro.app.data.projects

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fentatro.app.data.chat.entities.ChatSessionEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProjectDao_Impl(
  __db: RoomDatabase,
) : ProjectDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProjectEntity: EntityInsertAdapter<ProjectEntity>

  private val __insertAdapterOfProjectNoteEntity: EntityInsertAdapter<ProjectNoteEntity>

  private val __insertAdapterOfProjectTaskEntity: EntityInsertAdapter<ProjectTaskEntity>

  private val __insertAdapterOfProjectFileEntity: EntityInsertAdapter<ProjectFileEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfProjectEntity = object : EntityInsertAdapter<ProjectEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `projects` (`id`,`name`,`description`,`icon`,`colorArgb`,`instructions`,`instructionsEnabled`,`archived`,`pinned`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.icon)
        statement.bindLong(5, entity.colorArgb)
        statement.bindText(6, entity.instructions)
        statement.bindLong(7, if (entity.instructionsEnabled) 1L else 0L)
        statement.bindLong(8, if (entity.archived) 1L else 0L)
        statement.bindLong(9, if (entity.pinned) 1L else 0L)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
      }
    }
    this.__insertAdapterOfProjectNoteEntity = object : EntityInsertAdapter<ProjectNoteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_notes` (`id`,`projectId`,`title`,`body`,`pinned`,`sourceSessionId`,`sourceMessageId`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectNoteEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.body)
        statement.bindLong(5, if (entity.pinned) 1L else 0L)
        val _tmpSourceSessionId: String? = entity.sourceSessionId
        if (_tmpSourceSessionId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSourceSessionId)
        }
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceMessageId)
        }
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__insertAdapterOfProjectTaskEntity = object : EntityInsertAdapter<ProjectTaskEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_tasks` (`id`,`projectId`,`title`,`description`,`status`,`dueAt`,`priority`,`sourceSessionId`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectTaskEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.description)
        statement.bindText(5, entity.status)
        val _tmpDueAt: Long? = entity.dueAt
        if (_tmpDueAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDueAt)
        }
        statement.bindLong(7, entity.priority.toLong())
        val _tmpSourceSessionId: String? = entity.sourceSessionId
        if (_tmpSourceSessionId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSourceSessionId)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertAdapterOfProjectFileEntity = object : EntityInsertAdapter<ProjectFileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_files` (`id`,`projectId`,`filename`,`mimeType`,`sizeBytes`,`contentUri`,`source`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectFileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.filename)
        statement.bindText(4, entity.mimeType)
        statement.bindLong(5, entity.sizeBytes)
        statement.bindText(6, entity.contentUri)
        statement.bindText(7, entity.source)
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  public override suspend fun upsertProject(project: ProjectEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectEntity.insert(_connection, project)
  }

  public override suspend fun upsertNote(note: ProjectNoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectNoteEntity.insert(_connection, note)
  }

  public override suspend fun upsertTask(task: ProjectTaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectTaskEntity.insert(_connection, task)
  }

  public override suspend fun upsertFile(file: ProjectFileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectFileEntity.insert(_connection, file)
  }

  public override suspend fun deleteProjectWorkspace(projectId: String): Unit = performInTransactionSuspending(__db) {
    super@ProjectDao_Impl.deleteProjectWorkspace(projectId)
  }

  public override fun observeProjects(): Flow<List<ProjectEntity>> {
    val _sql: String = "SELECT * FROM projects WHERE archived = 0 ORDER BY pinned DESC, updatedAt DESC"
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfInstructionsEnabled: Int = getColumnIndexOrThrow(_stmt, "instructionsEnabled")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProjectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpColorArgb: Long
          _tmpColorArgb = _stmt.getLong(_columnIndexOfColorArgb)
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpInstructionsEnabled: Boolean
          _tmpInstructionsEnabled = _stmt.getLong(_columnIndexOfInstructionsEnabled).toInt() != 0
          val _tmpArchived: Boolean
          _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpIcon,_tmpColorArgb,_tmpInstructions,_tmpInstructionsEnabled,_tmpArchived,_tmpPinned,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeProject(projectId: String): Flow<ProjectEntity?> {
    val _sql: String = "SELECT * FROM projects WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfInstructionsEnabled: Int = getColumnIndexOrThrow(_stmt, "instructionsEnabled")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ProjectEntity?
        if (_stmt.step()) {
          val _item: ProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpColorArgb: Long
          _tmpColorArgb = _stmt.getLong(_columnIndexOfColorArgb)
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpInstructionsEnabled: Boolean
          _tmpInstructionsEnabled = _stmt.getLong(_columnIndexOfInstructionsEnabled).toInt() != 0
          val _tmpArchived: Boolean
          _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpIcon,_tmpColorArgb,_tmpInstructions,_tmpInstructionsEnabled,_tmpArchived,_tmpPinned,_tmpCreatedAt,_tmpUpdatedAt)
          _result = _item
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getProject(projectId: String): ProjectEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM projects WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfColorArgb: Int = getColumnIndexOrThrow(_stmt, "colorArgb")
      val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
      val _columnIndexOfInstructionsEnabled: Int = getColumnIndexOrThrow(_stmt, "instructionsEnabled")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: ProjectEntity?
      if (_stmt.step()) {
        val _item: ProjectEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIcon: String
        _tmpIcon = _stmt.getText(_columnIndexOfIcon)
        val _tmpColorArgb: Long
        _tmpColorArgb = _stmt.getLong(_columnIndexOfColorArgb)
        val _tmpInstructions: String
        _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
        val _tmpInstructionsEnabled: Boolean
        _tmpInstructionsEnabled = _stmt.getLong(_columnIndexOfInstructionsEnabled).toInt() != 0
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = ProjectEntity(_tmpId,_tmpName,_tmpDescription,_tmpIcon,_tmpColorArgb,_tmpInstructions,_tmpInstructionsEnabled,_tmpArchived,_tmpPinned,_tmpCreatedAt,_tmpUpdatedAt)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeProjectSessions(projectId: String): Flow<List<ChatSessionEntity>> {
    val _sql: String = "SELECT * FROM sessions WHERE projectId = ? ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentSessionId: Int = getColumnIndexOrThrow(_stmt, "parentSessionId")
        val _columnIndexOfBranchedFromMessageId: Int = getColumnIndexOrThrow(_stmt, "branchedFromMessageId")
        val _columnIndexOfPendingBranchContext: Int = getColumnIndexOrThrow(_stmt, "pendingBranchContext")
        val _columnIndexOfAgentContextJson: Int = getColumnIndexOrThrow(_stmt, "agentContextJson")
        val _result: MutableList<ChatSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatSessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          val _tmpParentSessionId: String?
          if (_stmt.isNull(_columnIndexOfParentSessionId)) {
            _tmpParentSessionId = null
          } else {
            _tmpParentSessionId = _stmt.getText(_columnIndexOfParentSessionId)
          }
          val _tmpBranchedFromMessageId: String?
          if (_stmt.isNull(_columnIndexOfBranchedFromMessageId)) {
            _tmpBranchedFromMessageId = null
          } else {
            _tmpBranchedFromMessageId = _stmt.getText(_columnIndexOfBranchedFromMessageId)
          }
          val _tmpPendingBranchContext: String?
          if (_stmt.isNull(_columnIndexOfPendingBranchContext)) {
            _tmpPendingBranchContext = null
          } else {
            _tmpPendingBranchContext = _stmt.getText(_columnIndexOfPendingBranchContext)
          }
          val _tmpAgentContextJson: String?
          if (_stmt.isNull(_columnIndexOfAgentContextJson)) {
            _tmpAgentContextJson = null
          } else {
            _tmpAgentContextJson = _stmt.getText(_columnIndexOfAgentContextJson)
          }
          _item = ChatSessionEntity(_tmpId,_tmpTitle,_tmpLastMessage,_tmpUpdatedAt,_tmpPinned,_tmpProjectId,_tmpParentSessionId,_tmpBranchedFromMessageId,_tmpPendingBranchContext,_tmpAgentContextJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeNotes(projectId: String): Flow<List<ProjectNoteEntity>> {
    val _sql: String = "SELECT * FROM project_notes WHERE projectId = ? ORDER BY pinned DESC, updatedAt DESC"
    return createFlow(__db, false, arrayOf("project_notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSourceSessionId: Int = getColumnIndexOrThrow(_stmt, "sourceSessionId")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProjectNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectNoteEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpSourceSessionId: String?
          if (_stmt.isNull(_columnIndexOfSourceSessionId)) {
            _tmpSourceSessionId = null
          } else {
            _tmpSourceSessionId = _stmt.getText(_columnIndexOfSourceSessionId)
          }
          val _tmpSourceMessageId: String?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getText(_columnIndexOfSourceMessageId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProjectNoteEntity(_tmpId,_tmpProjectId,_tmpTitle,_tmpBody,_tmpPinned,_tmpSourceSessionId,_tmpSourceMessageId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTasks(projectId: String): Flow<List<ProjectTaskEntity>> {
    val _sql: String = "SELECT * FROM project_tasks WHERE projectId = ? ORDER BY status ASC, updatedAt DESC"
    return createFlow(__db, false, arrayOf("project_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfSourceSessionId: Int = getColumnIndexOrThrow(_stmt, "sourceSessionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProjectTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectTaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpSourceSessionId: String?
          if (_stmt.isNull(_columnIndexOfSourceSessionId)) {
            _tmpSourceSessionId = null
          } else {
            _tmpSourceSessionId = _stmt.getText(_columnIndexOfSourceSessionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProjectTaskEntity(_tmpId,_tmpProjectId,_tmpTitle,_tmpDescription,_tmpStatus,_tmpDueAt,_tmpPriority,_tmpSourceSessionId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFiles(projectId: String): Flow<List<ProjectFileEntity>> {
    val _sql: String = "SELECT * FROM project_files WHERE projectId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("project_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ProjectFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectFileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ProjectFileEntity(_tmpId,_tmpProjectId,_tmpFilename,_tmpMimeType,_tmpSizeBytes,_tmpContentUri,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFile(fileId: String): ProjectFileEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM project_files WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fileId)
      _argIndex++
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
      val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
      val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: ProjectFileEntity?
      if (_stmt.step()) {
        val _item: ProjectFileEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProjectId: String
        _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
        val _tmpFilename: String
        _tmpFilename = _stmt.getText(_columnIndexOfFilename)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpSizeBytes: Long
        _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
        val _tmpContentUri: String
        _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = ProjectFileEntity(_tmpId,_tmpProjectId,_tmpFilename,_tmpMimeType,_tmpSizeBytes,_tmpContentUri,_tmpSource,_tmpCreatedAt)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getProjectFiles(projectId: String): List<ProjectFileEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM project_files WHERE projectId = ? ORDER BY createdAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
      val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
      val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<ProjectFileEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ProjectFileEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProjectId: String
        _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
        val _tmpFilename: String
        _tmpFilename = _stmt.getText(_columnIndexOfFilename)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpSizeBytes: Long
        _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
        val _tmpContentUri: String
        _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = ProjectFileEntity(_tmpId,_tmpProjectId,_tmpFilename,_tmpMimeType,_tmpSizeBytes,_tmpContentUri,_tmpSource,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllFileContentUris(): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT DISTINCT contentUri FROM project_files"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun moveSession(sessionId: String, projectId: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET projectId = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmpProjectId: String? = projectId
      if (_tmpProjectId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmpProjectId)
      }
      _argIndex++
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun detachProjectSessions(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET projectId = NULL WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteNote(noteId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project_notes WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, noteId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteProjectNotes(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project_notes WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteTask(taskId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project_tasks WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, taskId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteProjectTasks(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project_tasks WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteFile(fileId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project_files WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fileId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteProjectFiles(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM project_files WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteProject(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM projects WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
