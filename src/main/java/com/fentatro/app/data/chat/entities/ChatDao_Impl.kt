package com.fentatro.app.data.chat.entities

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatSessionEntity: EntityInsertAdapter<ChatSessionEntity>

  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChatSessionEntity = ChatSessionInsertAdapter()
    this.__insertAdapterOfChatMessageEntity = ChatMessageInsertAdapter()
  }

  public override suspend fun upsertSession(session: ChatSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatSessionEntity.insert(_connection, session)
  }

  public override suspend fun upsertMessage(message: ChatMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insert(_connection, message)
  }

  public override suspend fun upsertMessages(messages: List<ChatMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insert(_connection, messages)
  }

  public override suspend fun upsertSessions(sessions: List<ChatSessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatSessionEntity.insert(_connection, sessions)
  }

  public override suspend fun replaceSessions(sessions: List<ChatSessionEntity>): Unit = performInTransactionSuspending(__db) {
    super@ChatDao_Impl.replaceSessions(sessions)
  }

  public override suspend fun replaceMessages(sessionId: String, messages: List<ChatMessageEntity>): Unit = performInTransactionSuspending(__db) {
    super@ChatDao_Impl.replaceMessages(sessionId, messages)
  }

  public override suspend fun deleteSessionWithMessages(sessionId: String): Unit = performInTransactionSuspending(__db) {
    super@ChatDao_Impl.deleteSessionWithMessages(sessionId)
  }

  public override fun observeSessions(): Flow<List<ChatSessionEntity>> {
    val _sql: String = "SELECT * FROM sessions ORDER BY pinned DESC, updatedAt DESC"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override fun observeSession(sessionId: String): Flow<ChatSessionEntity?> {
    val _sql: String = "SELECT * FROM sessions WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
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
        val _result: ChatSessionEntity?
        if (_stmt.step()) {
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

  public override suspend fun getSessions(): List<ChatSessionEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sessions ORDER BY pinned DESC, updatedAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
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

  public override suspend fun getSession(sessionId: String): ChatSessionEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sessions WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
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
      val _result: ChatSessionEntity?
      if (_stmt.step()) {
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
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeMessages(sessionId: String?): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE sessionId = ? ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpSessionId: String? = sessionId
        if (_tmpSessionId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpSessionId)
        }
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfImageUrls: Int = getColumnIndexOrThrow(_stmt, "imageUrls")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfIsGeneratingMedia: Int = getColumnIndexOrThrow(_stmt, "isGeneratingMedia")
        val _columnIndexOfGeneratedMediaType: Int = getColumnIndexOrThrow(_stmt, "generatedMediaType")
        val _columnIndexOfMediaPrompt: Int = getColumnIndexOrThrow(_stmt, "mediaPrompt")
        val _columnIndexOfMemoryUsed: Int = getColumnIndexOrThrow(_stmt, "memoryUsed")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfWebSearchQuery: Int = getColumnIndexOrThrow(_stmt, "webSearchQuery")
        val _columnIndexOfWebSearchSources: Int = getColumnIndexOrThrow(_stmt, "webSearchSources")
        val _columnIndexOfWebSearchImage: Int = getColumnIndexOrThrow(_stmt, "webSearchImage")
        val _columnIndexOfChatFeatureKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureKind")
        val _columnIndexOfChatFeatureSafeText: Int = getColumnIndexOrThrow(_stmt, "chatFeatureSafeText")
        val _columnIndexOfChatFeatureInputKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureInputKind")
        val _columnIndexOfChatFeatureTransportSensitive: Int = getColumnIndexOrThrow(_stmt, "chatFeatureTransportSensitive")
        val _columnIndexOfHiddenModelContext: Int = getColumnIndexOrThrow(_stmt, "hiddenModelContext")
        val _columnIndexOfDocumentAttachmentName: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentName")
        val _columnIndexOfDocumentAttachmentFileId: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentFileId")
        val _columnIndexOfDocumentAttachments: Int = getColumnIndexOrThrow(_stmt, "documentAttachments")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpImageUrls: String
          _tmpImageUrls = _stmt.getText(_columnIndexOfImageUrls)
          val _tmpVideoUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          }
          val _tmpIsGeneratingMedia: Boolean
          _tmpIsGeneratingMedia = _stmt.getLong(_columnIndexOfIsGeneratingMedia).toInt() != 0
          val _tmpGeneratedMediaType: String?
          if (_stmt.isNull(_columnIndexOfGeneratedMediaType)) {
            _tmpGeneratedMediaType = null
          } else {
            _tmpGeneratedMediaType = _stmt.getText(_columnIndexOfGeneratedMediaType)
          }
          val _tmpMediaPrompt: String?
          if (_stmt.isNull(_columnIndexOfMediaPrompt)) {
            _tmpMediaPrompt = null
          } else {
            _tmpMediaPrompt = _stmt.getText(_columnIndexOfMediaPrompt)
          }
          val _tmpMemoryUsed: String
          _tmpMemoryUsed = _stmt.getText(_columnIndexOfMemoryUsed)
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpWebSearchQuery: String?
          if (_stmt.isNull(_columnIndexOfWebSearchQuery)) {
            _tmpWebSearchQuery = null
          } else {
            _tmpWebSearchQuery = _stmt.getText(_columnIndexOfWebSearchQuery)
          }
          val _tmpWebSearchSources: String
          _tmpWebSearchSources = _stmt.getText(_columnIndexOfWebSearchSources)
          val _tmpWebSearchImage: String?
          if (_stmt.isNull(_columnIndexOfWebSearchImage)) {
            _tmpWebSearchImage = null
          } else {
            _tmpWebSearchImage = _stmt.getText(_columnIndexOfWebSearchImage)
          }
          val _tmpChatFeatureKind: String?
          if (_stmt.isNull(_columnIndexOfChatFeatureKind)) {
            _tmpChatFeatureKind = null
          } else {
            _tmpChatFeatureKind = _stmt.getText(_columnIndexOfChatFeatureKind)
          }
          val _tmpChatFeatureSafeText: String?
          if (_stmt.isNull(_columnIndexOfChatFeatureSafeText)) {
            _tmpChatFeatureSafeText = null
          } else {
            _tmpChatFeatureSafeText = _stmt.getText(_columnIndexOfChatFeatureSafeText)
          }
          val _tmpChatFeatureInputKind: String?
          if (_stmt.isNull(_columnIndexOfChatFeatureInputKind)) {
            _tmpChatFeatureInputKind = null
          } else {
            _tmpChatFeatureInputKind = _stmt.getText(_columnIndexOfChatFeatureInputKind)
          }
          val _tmpChatFeatureTransportSensitive: Boolean
          _tmpChatFeatureTransportSensitive = _stmt.getLong(_columnIndexOfChatFeatureTransportSensitive).toInt() != 0
          val _tmpHiddenModelContext: String?
          if (_stmt.isNull(_columnIndexOfHiddenModelContext)) {
            _tmpHiddenModelContext = null
          } else {
            _tmpHiddenModelContext = _stmt.getText(_columnIndexOfHiddenModelContext)
          }
          val _tmpDocumentAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentAttachmentName)) {
            _tmpDocumentAttachmentName = null
          } else {
            _tmpDocumentAttachmentName = _stmt.getText(_columnIndexOfDocumentAttachmentName)
          }
          val _tmpDocumentAttachmentFileId: String?
          if (_stmt.isNull(_columnIndexOfDocumentAttachmentFileId)) {
            _tmpDocumentAttachmentFileId = null
          } else {
            _tmpDocumentAttachmentFileId = _stmt.getText(_columnIndexOfDocumentAttachmentFileId)
          }
          val _tmpDocumentAttachments: String
          _tmpDocumentAttachments = _stmt.getText(_columnIndexOfDocumentAttachments)
          _item = ChatMessageEntity(_tmpId,_tmpSessionId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpImageUrl,_tmpImageUrls,_tmpVideoUrl,_tmpIsGeneratingMedia,_tmpGeneratedMediaType,_tmpMediaPrompt,_tmpMemoryUsed,_tmpPinned,_tmpWebSearchQuery,_tmpWebSearchSources,_tmpWebSearchImage,_tmpChatFeatureKind,_tmpChatFeatureSafeText,_tmpChatFeatureInputKind,_tmpChatFeatureTransportSensitive,_tmpHiddenModelContext,_tmpDocumentAttachmentName,_tmpDocumentAttachmentFileId,_tmpDocumentAttachments)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMessages(sessionId: String): List<ChatMessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM messages WHERE sessionId = ? ORDER BY createdAt ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfImageUrls: Int = getColumnIndexOrThrow(_stmt, "imageUrls")
      val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
      val _columnIndexOfIsGeneratingMedia: Int = getColumnIndexOrThrow(_stmt, "isGeneratingMedia")
      val _columnIndexOfGeneratedMediaType: Int = getColumnIndexOrThrow(_stmt, "generatedMediaType")
      val _columnIndexOfMediaPrompt: Int = getColumnIndexOrThrow(_stmt, "mediaPrompt")
      val _columnIndexOfMemoryUsed: Int = getColumnIndexOrThrow(_stmt, "memoryUsed")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfWebSearchQuery: Int = getColumnIndexOrThrow(_stmt, "webSearchQuery")
      val _columnIndexOfWebSearchSources: Int = getColumnIndexOrThrow(_stmt, "webSearchSources")
      val _columnIndexOfWebSearchImage: Int = getColumnIndexOrThrow(_stmt, "webSearchImage")
      val _columnIndexOfChatFeatureKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureKind")
      val _columnIndexOfChatFeatureSafeText: Int = getColumnIndexOrThrow(_stmt, "chatFeatureSafeText")
      val _columnIndexOfChatFeatureInputKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureInputKind")
      val _columnIndexOfChatFeatureTransportSensitive: Int = getColumnIndexOrThrow(_stmt, "chatFeatureTransportSensitive")
      val _columnIndexOfHiddenModelContext: Int = getColumnIndexOrThrow(_stmt, "hiddenModelContext")
      val _columnIndexOfDocumentAttachmentName: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentName")
      val _columnIndexOfDocumentAttachmentFileId: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentFileId")
      val _columnIndexOfDocumentAttachments: Int = getColumnIndexOrThrow(_stmt, "documentAttachments")
      val _result: MutableList<ChatMessageEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChatMessageEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpImageUrls: String
        _tmpImageUrls = _stmt.getText(_columnIndexOfImageUrls)
        val _tmpVideoUrl: String?
        if (_stmt.isNull(_columnIndexOfVideoUrl)) {
          _tmpVideoUrl = null
        } else {
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
        }
        val _tmpIsGeneratingMedia: Boolean
        _tmpIsGeneratingMedia = _stmt.getLong(_columnIndexOfIsGeneratingMedia).toInt() != 0
        val _tmpGeneratedMediaType: String?
        if (_stmt.isNull(_columnIndexOfGeneratedMediaType)) {
          _tmpGeneratedMediaType = null
        } else {
          _tmpGeneratedMediaType = _stmt.getText(_columnIndexOfGeneratedMediaType)
        }
        val _tmpMediaPrompt: String?
        if (_stmt.isNull(_columnIndexOfMediaPrompt)) {
          _tmpMediaPrompt = null
        } else {
          _tmpMediaPrompt = _stmt.getText(_columnIndexOfMediaPrompt)
        }
        val _tmpMemoryUsed: String
        _tmpMemoryUsed = _stmt.getText(_columnIndexOfMemoryUsed)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpWebSearchQuery: String?
        if (_stmt.isNull(_columnIndexOfWebSearchQuery)) {
          _tmpWebSearchQuery = null
        } else {
          _tmpWebSearchQuery = _stmt.getText(_columnIndexOfWebSearchQuery)
        }
        val _tmpWebSearchSources: String
        _tmpWebSearchSources = _stmt.getText(_columnIndexOfWebSearchSources)
        val _tmpWebSearchImage: String?
        if (_stmt.isNull(_columnIndexOfWebSearchImage)) {
          _tmpWebSearchImage = null
        } else {
          _tmpWebSearchImage = _stmt.getText(_columnIndexOfWebSearchImage)
        }
        val _tmpChatFeatureKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureKind)) {
          _tmpChatFeatureKind = null
        } else {
          _tmpChatFeatureKind = _stmt.getText(_columnIndexOfChatFeatureKind)
        }
        val _tmpChatFeatureSafeText: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureSafeText)) {
          _tmpChatFeatureSafeText = null
        } else {
          _tmpChatFeatureSafeText = _stmt.getText(_columnIndexOfChatFeatureSafeText)
        }
        val _tmpChatFeatureInputKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureInputKind)) {
          _tmpChatFeatureInputKind = null
        } else {
          _tmpChatFeatureInputKind = _stmt.getText(_columnIndexOfChatFeatureInputKind)
        }
        val _tmpChatFeatureTransportSensitive: Boolean
        _tmpChatFeatureTransportSensitive = _stmt.getLong(_columnIndexOfChatFeatureTransportSensitive).toInt() != 0
        val _tmpHiddenModelContext: String?
        if (_stmt.isNull(_columnIndexOfHiddenModelContext)) {
          _tmpHiddenModelContext = null
        } else {
          _tmpHiddenModelContext = _stmt.getText(_columnIndexOfHiddenModelContext)
        }
        val _tmpDocumentAttachmentName: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentName)) {
          _tmpDocumentAttachmentName = null
        } else {
          _tmpDocumentAttachmentName = _stmt.getText(_columnIndexOfDocumentAttachmentName)
        }
        val _tmpDocumentAttachmentFileId: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentFileId)) {
          _tmpDocumentAttachmentFileId = null
        } else {
          _tmpDocumentAttachmentFileId = _stmt.getText(_columnIndexOfDocumentAttachmentFileId)
        }
        val _tmpDocumentAttachments: String
        _tmpDocumentAttachments = _stmt.getText(_columnIndexOfDocumentAttachments)
        _item = ChatMessageEntity(_tmpId,_tmpSessionId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpImageUrl,_tmpImageUrls,_tmpVideoUrl,_tmpIsGeneratingMedia,_tmpGeneratedMediaType,_tmpMediaPrompt,_tmpMemoryUsed,_tmpPinned,_tmpWebSearchQuery,_tmpWebSearchSources,_tmpWebSearchImage,_tmpChatFeatureKind,_tmpChatFeatureSafeText,_tmpChatFeatureInputKind,_tmpChatFeatureTransportSensitive,_tmpHiddenModelContext,_tmpDocumentAttachmentName,_tmpDocumentAttachmentFileId,_tmpDocumentAttachments)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getUploadedMediaMessages(): List<ChatMessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM messages WHERE role = 'user' AND ((imageUrl IS NOT NULL AND imageUrl != '') OR imageUrls != '[]')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfImageUrls: Int = getColumnIndexOrThrow(_stmt, "imageUrls")
      val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
      val _columnIndexOfIsGeneratingMedia: Int = getColumnIndexOrThrow(_stmt, "isGeneratingMedia")
      val _columnIndexOfGeneratedMediaType: Int = getColumnIndexOrThrow(_stmt, "generatedMediaType")
      val _columnIndexOfMediaPrompt: Int = getColumnIndexOrThrow(_stmt, "mediaPrompt")
      val _columnIndexOfMemoryUsed: Int = getColumnIndexOrThrow(_stmt, "memoryUsed")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfWebSearchQuery: Int = getColumnIndexOrThrow(_stmt, "webSearchQuery")
      val _columnIndexOfWebSearchSources: Int = getColumnIndexOrThrow(_stmt, "webSearchSources")
      val _columnIndexOfWebSearchImage: Int = getColumnIndexOrThrow(_stmt, "webSearchImage")
      val _columnIndexOfChatFeatureKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureKind")
      val _columnIndexOfChatFeatureSafeText: Int = getColumnIndexOrThrow(_stmt, "chatFeatureSafeText")
      val _columnIndexOfChatFeatureInputKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureInputKind")
      val _columnIndexOfChatFeatureTransportSensitive: Int = getColumnIndexOrThrow(_stmt, "chatFeatureTransportSensitive")
      val _columnIndexOfHiddenModelContext: Int = getColumnIndexOrThrow(_stmt, "hiddenModelContext")
      val _columnIndexOfDocumentAttachmentName: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentName")
      val _columnIndexOfDocumentAttachmentFileId: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentFileId")
      val _columnIndexOfDocumentAttachments: Int = getColumnIndexOrThrow(_stmt, "documentAttachments")
      val _result: MutableList<ChatMessageEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChatMessageEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpImageUrls: String
        _tmpImageUrls = _stmt.getText(_columnIndexOfImageUrls)
        val _tmpVideoUrl: String?
        if (_stmt.isNull(_columnIndexOfVideoUrl)) {
          _tmpVideoUrl = null
        } else {
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
        }
        val _tmpIsGeneratingMedia: Boolean
        _tmpIsGeneratingMedia = _stmt.getLong(_columnIndexOfIsGeneratingMedia).toInt() != 0
        val _tmpGeneratedMediaType: String?
        if (_stmt.isNull(_columnIndexOfGeneratedMediaType)) {
          _tmpGeneratedMediaType = null
        } else {
          _tmpGeneratedMediaType = _stmt.getText(_columnIndexOfGeneratedMediaType)
        }
        val _tmpMediaPrompt: String?
        if (_stmt.isNull(_columnIndexOfMediaPrompt)) {
          _tmpMediaPrompt = null
        } else {
          _tmpMediaPrompt = _stmt.getText(_columnIndexOfMediaPrompt)
        }
        val _tmpMemoryUsed: String
        _tmpMemoryUsed = _stmt.getText(_columnIndexOfMemoryUsed)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpWebSearchQuery: String?
        if (_stmt.isNull(_columnIndexOfWebSearchQuery)) {
          _tmpWebSearchQuery = null
        } else {
          _tmpWebSearchQuery = _stmt.getText(_columnIndexOfWebSearchQuery)
        }
        val _tmpWebSearchSources: String
        _tmpWebSearchSources = _stmt.getText(_columnIndexOfWebSearchSources)
        val _tmpWebSearchImage: String?
        if (_stmt.isNull(_columnIndexOfWebSearchImage)) {
          _tmpWebSearchImage = null
        } else {
          _tmpWebSearchImage = _stmt.getText(_columnIndexOfWebSearchImage)
        }
        val _tmpChatFeatureKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureKind)) {
          _tmpChatFeatureKind = null
        } else {
          _tmpChatFeatureKind = _stmt.getText(_columnIndexOfChatFeatureKind)
        }
        val _tmpChatFeatureSafeText: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureSafeText)) {
          _tmpChatFeatureSafeText = null
        } else {
          _tmpChatFeatureSafeText = _stmt.getText(_columnIndexOfChatFeatureSafeText)
        }
        val _tmpChatFeatureInputKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureInputKind)) {
          _tmpChatFeatureInputKind = null
        } else {
          _tmpChatFeatureInputKind = _stmt.getText(_columnIndexOfChatFeatureInputKind)
        }
        val _tmpChatFeatureTransportSensitive: Boolean
        _tmpChatFeatureTransportSensitive = _stmt.getLong(_columnIndexOfChatFeatureTransportSensitive).toInt() != 0
        val _tmpHiddenModelContext: String?
        if (_stmt.isNull(_columnIndexOfHiddenModelContext)) {
          _tmpHiddenModelContext = null
        } else {
          _tmpHiddenModelContext = _stmt.getText(_columnIndexOfHiddenModelContext)
        }
        val _tmpDocumentAttachmentName: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentName)) {
          _tmpDocumentAttachmentName = null
        } else {
          _tmpDocumentAttachmentName = _stmt.getText(_columnIndexOfDocumentAttachmentName)
        }
        val _tmpDocumentAttachmentFileId: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentFileId)) {
          _tmpDocumentAttachmentFileId = null
        } else {
          _tmpDocumentAttachmentFileId = _stmt.getText(_columnIndexOfDocumentAttachmentFileId)
        }
        val _tmpDocumentAttachments: String
        _tmpDocumentAttachments = _stmt.getText(_columnIndexOfDocumentAttachments)
        _item = ChatMessageEntity(_tmpId,_tmpSessionId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpImageUrl,_tmpImageUrls,_tmpVideoUrl,_tmpIsGeneratingMedia,_tmpGeneratedMediaType,_tmpMediaPrompt,_tmpMemoryUsed,_tmpPinned,_tmpWebSearchQuery,_tmpWebSearchSources,_tmpWebSearchImage,_tmpChatFeatureKind,_tmpChatFeatureSafeText,_tmpChatFeatureInputKind,_tmpChatFeatureTransportSensitive,_tmpHiddenModelContext,_tmpDocumentAttachmentName,_tmpDocumentAttachmentFileId,_tmpDocumentAttachments)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getRecentMessagesForSearch(limit: Int): List<ChatMessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM messages WHERE role IN ('user', 'assistant') ORDER BY createdAt DESC, id DESC LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, limit.toLong())
      _argIndex++
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfImageUrls: Int = getColumnIndexOrThrow(_stmt, "imageUrls")
      val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
      val _columnIndexOfIsGeneratingMedia: Int = getColumnIndexOrThrow(_stmt, "isGeneratingMedia")
      val _columnIndexOfGeneratedMediaType: Int = getColumnIndexOrThrow(_stmt, "generatedMediaType")
      val _columnIndexOfMediaPrompt: Int = getColumnIndexOrThrow(_stmt, "mediaPrompt")
      val _columnIndexOfMemoryUsed: Int = getColumnIndexOrThrow(_stmt, "memoryUsed")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfWebSearchQuery: Int = getColumnIndexOrThrow(_stmt, "webSearchQuery")
      val _columnIndexOfWebSearchSources: Int = getColumnIndexOrThrow(_stmt, "webSearchSources")
      val _columnIndexOfWebSearchImage: Int = getColumnIndexOrThrow(_stmt, "webSearchImage")
      val _columnIndexOfChatFeatureKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureKind")
      val _columnIndexOfChatFeatureSafeText: Int = getColumnIndexOrThrow(_stmt, "chatFeatureSafeText")
      val _columnIndexOfChatFeatureInputKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureInputKind")
      val _columnIndexOfChatFeatureTransportSensitive: Int = getColumnIndexOrThrow(_stmt, "chatFeatureTransportSensitive")
      val _columnIndexOfHiddenModelContext: Int = getColumnIndexOrThrow(_stmt, "hiddenModelContext")
      val _columnIndexOfDocumentAttachmentName: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentName")
      val _columnIndexOfDocumentAttachmentFileId: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentFileId")
      val _columnIndexOfDocumentAttachments: Int = getColumnIndexOrThrow(_stmt, "documentAttachments")
      val _result: MutableList<ChatMessageEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChatMessageEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpImageUrls: String
        _tmpImageUrls = _stmt.getText(_columnIndexOfImageUrls)
        val _tmpVideoUrl: String?
        if (_stmt.isNull(_columnIndexOfVideoUrl)) {
          _tmpVideoUrl = null
        } else {
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
        }
        val _tmpIsGeneratingMedia: Boolean
        _tmpIsGeneratingMedia = _stmt.getLong(_columnIndexOfIsGeneratingMedia).toInt() != 0
        val _tmpGeneratedMediaType: String?
        if (_stmt.isNull(_columnIndexOfGeneratedMediaType)) {
          _tmpGeneratedMediaType = null
        } else {
          _tmpGeneratedMediaType = _stmt.getText(_columnIndexOfGeneratedMediaType)
        }
        val _tmpMediaPrompt: String?
        if (_stmt.isNull(_columnIndexOfMediaPrompt)) {
          _tmpMediaPrompt = null
        } else {
          _tmpMediaPrompt = _stmt.getText(_columnIndexOfMediaPrompt)
        }
        val _tmpMemoryUsed: String
        _tmpMemoryUsed = _stmt.getText(_columnIndexOfMemoryUsed)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpWebSearchQuery: String?
        if (_stmt.isNull(_columnIndexOfWebSearchQuery)) {
          _tmpWebSearchQuery = null
        } else {
          _tmpWebSearchQuery = _stmt.getText(_columnIndexOfWebSearchQuery)
        }
        val _tmpWebSearchSources: String
        _tmpWebSearchSources = _stmt.getText(_columnIndexOfWebSearchSources)
        val _tmpWebSearchImage: String?
        if (_stmt.isNull(_columnIndexOfWebSearchImage)) {
          _tmpWebSearchImage = null
        } else {
          _tmpWebSearchImage = _stmt.getText(_columnIndexOfWebSearchImage)
        }
        val _tmpChatFeatureKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureKind)) {
          _tmpChatFeatureKind = null
        } else {
          _tmpChatFeatureKind = _stmt.getText(_columnIndexOfChatFeatureKind)
        }
        val _tmpChatFeatureSafeText: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureSafeText)) {
          _tmpChatFeatureSafeText = null
        } else {
          _tmpChatFeatureSafeText = _stmt.getText(_columnIndexOfChatFeatureSafeText)
        }
        val _tmpChatFeatureInputKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureInputKind)) {
          _tmpChatFeatureInputKind = null
        } else {
          _tmpChatFeatureInputKind = _stmt.getText(_columnIndexOfChatFeatureInputKind)
        }
        val _tmpChatFeatureTransportSensitive: Boolean
        _tmpChatFeatureTransportSensitive = _stmt.getLong(_columnIndexOfChatFeatureTransportSensitive).toInt() != 0
        val _tmpHiddenModelContext: String?
        if (_stmt.isNull(_columnIndexOfHiddenModelContext)) {
          _tmpHiddenModelContext = null
        } else {
          _tmpHiddenModelContext = _stmt.getText(_columnIndexOfHiddenModelContext)
        }
        val _tmpDocumentAttachmentName: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentName)) {
          _tmpDocumentAttachmentName = null
        } else {
          _tmpDocumentAttachmentName = _stmt.getText(_columnIndexOfDocumentAttachmentName)
        }
        val _tmpDocumentAttachmentFileId: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentFileId)) {
          _tmpDocumentAttachmentFileId = null
        } else {
          _tmpDocumentAttachmentFileId = _stmt.getText(_columnIndexOfDocumentAttachmentFileId)
        }
        val _tmpDocumentAttachments: String
        _tmpDocumentAttachments = _stmt.getText(_columnIndexOfDocumentAttachments)
        _item = ChatMessageEntity(_tmpId,_tmpSessionId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpImageUrl,_tmpImageUrls,_tmpVideoUrl,_tmpIsGeneratingMedia,_tmpGeneratedMediaType,_tmpMediaPrompt,_tmpMemoryUsed,_tmpPinned,_tmpWebSearchQuery,_tmpWebSearchSources,_tmpWebSearchImage,_tmpChatFeatureKind,_tmpChatFeatureSafeText,_tmpChatFeatureInputKind,_tmpChatFeatureTransportSensitive,_tmpHiddenModelContext,_tmpDocumentAttachmentName,_tmpDocumentAttachmentFileId,_tmpDocumentAttachments)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getFirstUserMessageId(sessionId: String): String? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT id FROM messages WHERE sessionId = ? AND role = 'user' ORDER BY createdAt ASC LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      val _result: String?
      if (_stmt.step()) {
        val _tmp: String?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getFirstUserMessageIds(sessionIds: List<String>): List<FirstUserMessageIdRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = buildString {
      append("SELECT sessionId AS sessionId, id AS messageId FROM ( SELECT sessionId, id, ROW_NUMBER() OVER ( PARTITION BY sessionId ORDER BY CASE WHEN CAST(createdAt AS REAL) > 0 THEN 0 ELSE 1 END, CAST(createdAt AS REAL) ASC, id ASC ) AS row_num FROM messages WHERE role = 'user' AND sessionId IN (")
      val _inputSizesessionIds: Int = sessionIds.size
      appendPlaceholders(this, _inputSizesessionIds)
      append(") ) WHERE row_num = 1")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in sessionIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _result: MutableList<FirstUserMessageIdRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: FirstUserMessageIdRow
        val _tmpSessionId: String
        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        val _tmpMessageId: String
        _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
        _item = FirstUserMessageIdRow(_tmpSessionId,_tmpMessageId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getMessage(messageId: String): ChatMessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM messages WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _argIndex++
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfImageUrls: Int = getColumnIndexOrThrow(_stmt, "imageUrls")
      val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
      val _columnIndexOfIsGeneratingMedia: Int = getColumnIndexOrThrow(_stmt, "isGeneratingMedia")
      val _columnIndexOfGeneratedMediaType: Int = getColumnIndexOrThrow(_stmt, "generatedMediaType")
      val _columnIndexOfMediaPrompt: Int = getColumnIndexOrThrow(_stmt, "mediaPrompt")
      val _columnIndexOfMemoryUsed: Int = getColumnIndexOrThrow(_stmt, "memoryUsed")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfWebSearchQuery: Int = getColumnIndexOrThrow(_stmt, "webSearchQuery")
      val _columnIndexOfWebSearchSources: Int = getColumnIndexOrThrow(_stmt, "webSearchSources")
      val _columnIndexOfWebSearchImage: Int = getColumnIndexOrThrow(_stmt, "webSearchImage")
      val _columnIndexOfChatFeatureKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureKind")
      val _columnIndexOfChatFeatureSafeText: Int = getColumnIndexOrThrow(_stmt, "chatFeatureSafeText")
      val _columnIndexOfChatFeatureInputKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureInputKind")
      val _columnIndexOfChatFeatureTransportSensitive: Int = getColumnIndexOrThrow(_stmt, "chatFeatureTransportSensitive")
      val _columnIndexOfHiddenModelContext: Int = getColumnIndexOrThrow(_stmt, "hiddenModelContext")
      val _columnIndexOfDocumentAttachmentName: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentName")
      val _columnIndexOfDocumentAttachmentFileId: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentFileId")
      val _columnIndexOfDocumentAttachments: Int = getColumnIndexOrThrow(_stmt, "documentAttachments")
      val _result: ChatMessageEntity?
      if (_stmt.step()) {
        val _item: ChatMessageEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpImageUrls: String
        _tmpImageUrls = _stmt.getText(_columnIndexOfImageUrls)
        val _tmpVideoUrl: String?
        if (_stmt.isNull(_columnIndexOfVideoUrl)) {
          _tmpVideoUrl = null
        } else {
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
        }
        val _tmpIsGeneratingMedia: Boolean
        _tmpIsGeneratingMedia = _stmt.getLong(_columnIndexOfIsGeneratingMedia).toInt() != 0
        val _tmpGeneratedMediaType: String?
        if (_stmt.isNull(_columnIndexOfGeneratedMediaType)) {
          _tmpGeneratedMediaType = null
        } else {
          _tmpGeneratedMediaType = _stmt.getText(_columnIndexOfGeneratedMediaType)
        }
        val _tmpMediaPrompt: String?
        if (_stmt.isNull(_columnIndexOfMediaPrompt)) {
          _tmpMediaPrompt = null
        } else {
          _tmpMediaPrompt = _stmt.getText(_columnIndexOfMediaPrompt)
        }
        val _tmpMemoryUsed: String
        _tmpMemoryUsed = _stmt.getText(_columnIndexOfMemoryUsed)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpWebSearchQuery: String?
        if (_stmt.isNull(_columnIndexOfWebSearchQuery)) {
          _tmpWebSearchQuery = null
        } else {
          _tmpWebSearchQuery = _stmt.getText(_columnIndexOfWebSearchQuery)
        }
        val _tmpWebSearchSources: String
        _tmpWebSearchSources = _stmt.getText(_columnIndexOfWebSearchSources)
        val _tmpWebSearchImage: String?
        if (_stmt.isNull(_columnIndexOfWebSearchImage)) {
          _tmpWebSearchImage = null
        } else {
          _tmpWebSearchImage = _stmt.getText(_columnIndexOfWebSearchImage)
        }
        val _tmpChatFeatureKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureKind)) {
          _tmpChatFeatureKind = null
        } else {
          _tmpChatFeatureKind = _stmt.getText(_columnIndexOfChatFeatureKind)
        }
        val _tmpChatFeatureSafeText: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureSafeText)) {
          _tmpChatFeatureSafeText = null
        } else {
          _tmpChatFeatureSafeText = _stmt.getText(_columnIndexOfChatFeatureSafeText)
        }
        val _tmpChatFeatureInputKind: String?
        if (_stmt.isNull(_columnIndexOfChatFeatureInputKind)) {
          _tmpChatFeatureInputKind = null
        } else {
          _tmpChatFeatureInputKind = _stmt.getText(_columnIndexOfChatFeatureInputKind)
        }
        val _tmpChatFeatureTransportSensitive: Boolean
        _tmpChatFeatureTransportSensitive = _stmt.getLong(_columnIndexOfChatFeatureTransportSensitive).toInt() != 0
        val _tmpHiddenModelContext: String?
        if (_stmt.isNull(_columnIndexOfHiddenModelContext)) {
          _tmpHiddenModelContext = null
        } else {
          _tmpHiddenModelContext = _stmt.getText(_columnIndexOfHiddenModelContext)
        }
        val _tmpDocumentAttachmentName: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentName)) {
          _tmpDocumentAttachmentName = null
        } else {
          _tmpDocumentAttachmentName = _stmt.getText(_columnIndexOfDocumentAttachmentName)
        }
        val _tmpDocumentAttachmentFileId: String?
        if (_stmt.isNull(_columnIndexOfDocumentAttachmentFileId)) {
          _tmpDocumentAttachmentFileId = null
        } else {
          _tmpDocumentAttachmentFileId = _stmt.getText(_columnIndexOfDocumentAttachmentFileId)
        }
        val _tmpDocumentAttachments: String
        _tmpDocumentAttachments = _stmt.getText(_columnIndexOfDocumentAttachments)
        _item = ChatMessageEntity(_tmpId,_tmpSessionId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpImageUrl,_tmpImageUrls,_tmpVideoUrl,_tmpIsGeneratingMedia,_tmpGeneratedMediaType,_tmpMediaPrompt,_tmpMemoryUsed,_tmpPinned,_tmpWebSearchQuery,_tmpWebSearchSources,_tmpWebSearchImage,_tmpChatFeatureKind,_tmpChatFeatureSafeText,_tmpChatFeatureInputKind,_tmpChatFeatureTransportSensitive,_tmpHiddenModelContext,_tmpDocumentAttachmentName,_tmpDocumentAttachmentFileId,_tmpDocumentAttachments)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getMessageSessionIds(): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT DISTINCT sessionId FROM messages WHERE sessionId IS NOT NULL"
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

  public override suspend fun getMissingSessionSummaries(limit: Int, textLimit: Int): List<MissingChatSessionSummary> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT orphans.sessionId AS sessionId, (SELECT substr(trim(`content`), 1, ?) FROM messages WHERE messages.sessionId = orphans.sessionId AND role = 'user' AND trim(`content`) != '' ORDER BY createdAt ASC LIMIT 1) AS firstUserText, (SELECT substr(trim(`content`), 1, ?) FROM messages WHERE messages.sessionId = orphans.sessionId AND trim(`content`) != '' ORDER BY createdAt DESC LIMIT 1) AS latestPreview, (SELECT MAX(createdAt) FROM messages WHERE messages.sessionId = orphans.sessionId) AS updatedAt FROM (SELECT DISTINCT sessionId FROM messages WHERE sessionId IS NOT NULL) AS orphans WHERE orphans.sessionId NOT IN (SELECT id FROM sessions) LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, textLimit.toLong())
      _argIndex++
      _stmt.bindLong(_argIndex, textLimit.toLong())
      _argIndex++
      _stmt.bindLong(_argIndex, limit.toLong())
      _argIndex++
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfFirstUserText: Int = getColumnIndexOrThrow(_stmt, "firstUserText")
      val _columnIndexOfLatestPreview: Int = getColumnIndexOrThrow(_stmt, "latestPreview")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<MissingChatSessionSummary> = mutableListOf()
      while (_stmt.step()) {
        val _item: MissingChatSessionSummary
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpFirstUserText: String?
        if (_stmt.isNull(_columnIndexOfFirstUserText)) {
          _tmpFirstUserText = null
        } else {
          _tmpFirstUserText = _stmt.getText(_columnIndexOfFirstUserText)
        }
        val _tmpLatestPreview: String?
        if (_stmt.isNull(_columnIndexOfLatestPreview)) {
          _tmpLatestPreview = null
        } else {
          _tmpLatestPreview = _stmt.getText(_columnIndexOfLatestPreview)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = MissingChatSessionSummary(_tmpSessionId,_tmpFirstUserText,_tmpLatestPreview,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observePinnedMessages(sessionId: String): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE sessionId = ? AND pinned = 1 ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfImageUrls: Int = getColumnIndexOrThrow(_stmt, "imageUrls")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfIsGeneratingMedia: Int = getColumnIndexOrThrow(_stmt, "isGeneratingMedia")
        val _columnIndexOfGeneratedMediaType: Int = getColumnIndexOrThrow(_stmt, "generatedMediaType")
        val _columnIndexOfMediaPrompt: Int = getColumnIndexOrThrow(_stmt, "mediaPrompt")
        val _columnIndexOfMemoryUsed: Int = getColumnIndexOrThrow(_stmt, "memoryUsed")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfWebSearchQuery: Int = getColumnIndexOrThrow(_stmt, "webSearchQuery")
        val _columnIndexOfWebSearchSources: Int = getColumnIndexOrThrow(_stmt, "webSearchSources")
        val _columnIndexOfWebSearchImage: Int = getColumnIndexOrThrow(_stmt, "webSearchImage")
        val _columnIndexOfChatFeatureKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureKind")
        val _columnIndexOfChatFeatureSafeText: Int = getColumnIndexOrThrow(_stmt, "chatFeatureSafeText")
        val _columnIndexOfChatFeatureInputKind: Int = getColumnIndexOrThrow(_stmt, "chatFeatureInputKind")
        val _columnIndexOfChatFeatureTransportSensitive: Int = getColumnIndexOrThrow(_stmt, "chatFeatureTransportSensitive")
        val _columnIndexOfHiddenModelContext: Int = getColumnIndexOrThrow(_stmt, "hiddenModelContext")
        val _columnIndexOfDocumentAttachmentName: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentName")
        val _columnIndexOfDocumentAttachmentFileId: Int = getColumnIndexOrThrow(_stmt, "documentAttachmentFileId")
        val _columnIndexOfDocumentAttachments: Int = getColumnIndexOrThrow(_stmt, "documentAttachments")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpImageUrls: String
          _tmpImageUrls = _stmt.getText(_columnIndexOfImageUrls)
          val _tmpVideoUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          }
          val _tmpIsGeneratingMedia: Boolean
          _tmpIsGeneratingMedia = _stmt.getLong(_columnIndexOfIsGeneratingMedia).toInt() != 0
          val _tmpGeneratedMediaType: String?
          if (_stmt.isNull(_columnIndexOfGeneratedMediaType)) {
            _tmpGeneratedMediaType = null
          } else {
            _tmpGeneratedMediaType = _stmt.getText(_columnIndexOfGeneratedMediaType)
          }
          val _tmpMediaPrompt: String?
          if (_stmt.isNull(_columnIndexOfMediaPrompt)) {
            _tmpMediaPrompt = null
          } else {
            _tmpMediaPrompt = _stmt.getText(_columnIndexOfMediaPrompt)
          }
          val _tmpMemoryUsed: String
          _tmpMemoryUsed = _stmt.getText(_columnIndexOfMemoryUsed)
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpWebSearchQuery: String?
          if (_stmt.isNull(_columnIndexOfWebSearchQuery)) {
            _tmpWebSearchQuery = null
          } else {
            _tmpWebSearchQuery = _stmt.getText(_columnIndexOfWebSearchQuery)
          }
          val _tmpWebSearchSources: String
          _tmpWebSearchSources = _stmt.getText(_columnIndexOfWebSearchSources)
          val _tmpWebSearchImage: String?
          if (_stmt.isNull(_columnIndexOfWebSearchImage)) {
            _tmpWebSearchImage = null
          } else {
            _tmpWebSearchImage = _stmt.getText(_columnIndexOfWebSearchImage)
          }
          val _tmpChatFeatureKind: String?
          if (_stmt.isNull(_columnIndexOfChatFeatureKind)) {
            _tmpChatFeatureKind = null
          } else {
            _tmpChatFeatureKind = _stmt.getText(_columnIndexOfChatFeatureKind)
          }
          val _tmpChatFeatureSafeText: String?
          if (_stmt.isNull(_columnIndexOfChatFeatureSafeText)) {
            _tmpChatFeatureSafeText = null
          } else {
            _tmpChatFeatureSafeText = _stmt.getText(_columnIndexOfChatFeatureSafeText)
          }
          val _tmpChatFeatureInputKind: String?
          if (_stmt.isNull(_columnIndexOfChatFeatureInputKind)) {
            _tmpChatFeatureInputKind = null
          } else {
            _tmpChatFeatureInputKind = _stmt.getText(_columnIndexOfChatFeatureInputKind)
          }
          val _tmpChatFeatureTransportSensitive: Boolean
          _tmpChatFeatureTransportSensitive = _stmt.getLong(_columnIndexOfChatFeatureTransportSensitive).toInt() != 0
          val _tmpHiddenModelContext: String?
          if (_stmt.isNull(_columnIndexOfHiddenModelContext)) {
            _tmpHiddenModelContext = null
          } else {
            _tmpHiddenModelContext = _stmt.getText(_columnIndexOfHiddenModelContext)
          }
          val _tmpDocumentAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentAttachmentName)) {
            _tmpDocumentAttachmentName = null
          } else {
            _tmpDocumentAttachmentName = _stmt.getText(_columnIndexOfDocumentAttachmentName)
          }
          val _tmpDocumentAttachmentFileId: String?
          if (_stmt.isNull(_columnIndexOfDocumentAttachmentFileId)) {
            _tmpDocumentAttachmentFileId = null
          } else {
            _tmpDocumentAttachmentFileId = _stmt.getText(_columnIndexOfDocumentAttachmentFileId)
          }
          val _tmpDocumentAttachments: String
          _tmpDocumentAttachments = _stmt.getText(_columnIndexOfDocumentAttachments)
          _item = ChatMessageEntity(_tmpId,_tmpSessionId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpImageUrl,_tmpImageUrls,_tmpVideoUrl,_tmpIsGeneratingMedia,_tmpGeneratedMediaType,_tmpMediaPrompt,_tmpMemoryUsed,_tmpPinned,_tmpWebSearchQuery,_tmpWebSearchSources,_tmpWebSearchImage,_tmpChatFeatureKind,_tmpChatFeatureSafeText,_tmpChatFeatureInputKind,_tmpChatFeatureTransportSensitive,_tmpHiddenModelContext,_tmpDocumentAttachmentName,_tmpDocumentAttachmentFileId,_tmpDocumentAttachments)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPinnedMessageIds(sessionId: String): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT id FROM messages WHERE sessionId = ? AND pinned = 1 ORDER BY createdAt ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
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

  public override suspend fun clearSessions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sessions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteMessages(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE sessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun detachDirectChildSessions(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET parentSessionId = NULL WHERE parentSessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteMessagesByIds(messageIds: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM messages WHERE id IN (")
      val _inputSizemessageIds: Int = messageIds.size
      appendPlaceholders(this, _inputSizemessageIds)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteBlankAssistantMessagesExcept(protectedMessageIds: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM messages WHERE role = 'assistant' AND trim(content) = '' AND id NOT IN (")
      val _inputSizeprotectedMessageIds: Int = protectedMessageIds.size
      appendPlaceholders(this, _inputSizeprotectedMessageIds)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in protectedMessageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteBlankAssistantMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE role = 'assistant' AND trim(content) = ''"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateMessagePinned(messageId: String, pinned: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET pinned = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, if (pinned) 1L else 0L)
      _argIndex++
      _stmt.bindText(_argIndex, messageId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearPinnedMessages(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET pinned = 0 WHERE sessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearPendingBranchContext(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET pendingBranchContext = NULL WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateSessionPinned(sessionId: String, pinned: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET pinned = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, if (pinned) 1L else 0L)
      _argIndex++
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateSessionTitle(sessionId: String, title: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sessions SET title = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex++
      _stmt.bindText(_argIndex, sessionId)
      _argIndex++
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteSession(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sessions WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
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
