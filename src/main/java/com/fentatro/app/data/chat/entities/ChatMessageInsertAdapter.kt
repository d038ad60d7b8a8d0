/*
 * Turns a ChatMessageEntity into one row of the `messages` table for Room's insert path. Room
 * takes the SQL from createQuery, prepares it, and then calls bind for each entity to fill the 24
 * positional placeholders before it runs the statement. Each value's bind index must match the
 * position of its column in the column list. Nullable properties become SQL NULL, and Boolean
 * flags are stored as integers.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatMessageInsertAdapter : EntityInsertAdapter<ChatMessageEntity>() {
  /**
   * INSERT OR REPLACE makes SQLite delete any existing row that clashes on a unique constraint and
   * insert this one in its place, so every column is overwritten rather than merged. Adding a
   * column means changing the column list, the placeholder count and the bind indexes together.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `messages` (`id`,`sessionId`,`role`,`content`,`createdAt`,`imageUrl`,`imageUrls`,`videoUrl`,`isGeneratingMedia`,`generatedMediaType`,`mediaPrompt`,`memoryUsed`,`pinned`,`webSearchQuery`,`webSearchSources`,`webSearchImage`,`chatFeatureKind`,`chatFeatureSafeText`,`chatFeatureInputKind`,`chatFeatureTransportSensitive`,`hiddenModelContext`,`documentAttachmentName`,`documentAttachmentFileId`,`documentAttachments`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Placeholder indexes start at 1 and follow the column list order, so index 1 is `id` and index
   * 5 is `createdAt`.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
    statement.bindText(1, entity.id)
    // Each nullable property is read once into a local, then bound as NULL when absent or as text
    // otherwise.
    val _tmpSessionId: String? = entity.sessionId
    if (_tmpSessionId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpSessionId)
    }
    statement.bindText(3, entity.role)
    statement.bindText(4, entity.content)
    statement.bindLong(5, entity.createdAt)
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpImageUrl)
    }
    // imageUrls is bound directly as text with no null branch, and the same holds for memoryUsed,
    // webSearchSources and documentAttachments.
    statement.bindText(7, entity.imageUrls)
    val _tmpVideoUrl: String? = entity.videoUrl
    if (_tmpVideoUrl == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpVideoUrl)
    }
    // SQLite has no boolean type, so true is stored as 1 and false as 0.
    val _tmp: Int = if (entity.isGeneratingMedia) 1 else 0
    statement.bindLong(9, _tmp.toLong())
    val _tmpGeneratedMediaType: String? = entity.generatedMediaType
    if (_tmpGeneratedMediaType == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpGeneratedMediaType)
    }
    val _tmpMediaPrompt: String? = entity.mediaPrompt
    if (_tmpMediaPrompt == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpMediaPrompt)
    }
    statement.bindText(12, entity.memoryUsed)
    val _tmp_1: Int = if (entity.pinned) 1 else 0
    statement.bindLong(13, _tmp_1.toLong())
    val _tmpWebSearchQuery: String? = entity.webSearchQuery
    if (_tmpWebSearchQuery == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpWebSearchQuery)
    }
    statement.bindText(15, entity.webSearchSources)
    val _tmpWebSearchImage: String? = entity.webSearchImage
    if (_tmpWebSearchImage == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpWebSearchImage)
    }
    val _tmpChatFeatureKind: String? = entity.chatFeatureKind
    if (_tmpChatFeatureKind == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpChatFeatureKind)
    }
    val _tmpChatFeatureSafeText: String? = entity.chatFeatureSafeText
    if (_tmpChatFeatureSafeText == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpChatFeatureSafeText)
    }
    val _tmpChatFeatureInputKind: String? = entity.chatFeatureInputKind
    if (_tmpChatFeatureInputKind == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpChatFeatureInputKind)
    }
    val _tmp_2: Int = if (entity.chatFeatureTransportSensitive) 1 else 0
    statement.bindLong(20, _tmp_2.toLong())
    val _tmpHiddenModelContext: String? = entity.hiddenModelContext
    if (_tmpHiddenModelContext == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpHiddenModelContext)
    }
    val _tmpDocumentAttachmentName: String? = entity.documentAttachmentName
    if (_tmpDocumentAttachmentName == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpDocumentAttachmentName)
    }
    val _tmpDocumentAttachmentFileId: String? = entity.documentAttachmentFileId
    if (_tmpDocumentAttachmentFileId == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpDocumentAttachmentFileId)
    }
    // Index 24 is the last of the 24 placeholders, so a skipped or shifted index would put values
    // in the wrong columns.
    statement.bindText(24, entity.documentAttachments)
  }
}
