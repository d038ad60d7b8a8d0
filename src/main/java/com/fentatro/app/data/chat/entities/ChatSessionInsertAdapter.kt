/*
 * Turns a ChatSessionEntity into one row of the `sessions` table for Room's insert path.
 * createQuery supplies a ten-column upsert, and bind fills its placeholders in column-list order.
 * Nullable fields are bound as NULL, and the pinned flag is stored as 1 or 0.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatSessionInsertAdapter : EntityInsertAdapter<ChatSessionEntity>() {
  /**
   * A clashing row is replaced whole, so fields left null here are written as NULL.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sessions` (`id`,`title`,`lastMessage`,`updatedAt`,`pinned`,`projectId`,`parentSessionId`,`branchedFromMessageId`,`pendingBranchContext`,`agentContextJson`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ChatSessionEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.lastMessage)
    statement.bindLong(4, entity.updatedAt)
    // The pinned flag is stored as an integer, so true becomes 1.
    val _tmp: Int = if (entity.pinned) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    // Indexes 6 through 10 are all nullable and each one binds NULL when absent.
    val _tmpProjectId: String? = entity.projectId
    if (_tmpProjectId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpProjectId)
    }
    val _tmpParentSessionId: String? = entity.parentSessionId
    if (_tmpParentSessionId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpParentSessionId)
    }
    val _tmpBranchedFromMessageId: String? = entity.branchedFromMessageId
    if (_tmpBranchedFromMessageId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpBranchedFromMessageId)
    }
    val _tmpPendingBranchContext: String? = entity.pendingBranchContext
    if (_tmpPendingBranchContext == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpPendingBranchContext)
    }
    val _tmpAgentContextJson: String? = entity.agentContextJson
    if (_tmpAgentContextJson == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpAgentContextJson)
    }
  }
}
