package com.fentatro.app.data.chat.entities

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OpenLoopDao_Impl(
  __db: RoomDatabase,
) : OpenLoopDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfOpenLoopEntity: EntityInsertAdapter<OpenLoopEntity>

  private val __updateAdapterOfOpenLoopEntity: EntityDeleteOrUpdateAdapter<OpenLoopEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfOpenLoopEntity = object : EntityInsertAdapter<OpenLoopEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `open_loops` (`id`,`text`,`category`,`sourceSessionId`,`sourceMessageId`,`status`,`createdAt`,`remindedAt`,`snoozedUntil`,`completedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OpenLoopEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.category)
        val _tmpSourceSessionId: String? = entity.sourceSessionId
        if (_tmpSourceSessionId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceSessionId)
        }
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceMessageId)
        }
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.createdAt)
        val _tmpRemindedAt: String? = entity.remindedAt
        if (_tmpRemindedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemindedAt)
        }
        val _tmpSnoozedUntil: String? = entity.snoozedUntil
        if (_tmpSnoozedUntil == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSnoozedUntil)
        }
        val _tmpCompletedAt: String? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCompletedAt)
        }
      }
    }
    this.__updateAdapterOfOpenLoopEntity = object : EntityDeleteOrUpdateAdapter<OpenLoopEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `open_loops` SET `id` = ?,`text` = ?,`category` = ?,`sourceSessionId` = ?,`sourceMessageId` = ?,`status` = ?,`createdAt` = ?,`remindedAt` = ?,`snoozedUntil` = ?,`completedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OpenLoopEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.category)
        val _tmpSourceSessionId: String? = entity.sourceSessionId
        if (_tmpSourceSessionId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceSessionId)
        }
        val _tmpSourceMessageId: String? = entity.sourceMessageId
        if (_tmpSourceMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceMessageId)
        }
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.createdAt)
        val _tmpRemindedAt: String? = entity.remindedAt
        if (_tmpRemindedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemindedAt)
        }
        val _tmpSnoozedUntil: String? = entity.snoozedUntil
        if (_tmpSnoozedUntil == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSnoozedUntil)
        }
        val _tmpCompletedAt: String? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCompletedAt)
        }
        statement.bindLong(11, entity.id)
      }
    }
  }

  public override suspend fun insert(loop: OpenLoopEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfOpenLoopEntity.insertAndReturnId(_connection, loop)
    _result
  }

  public override suspend fun update(loop: OpenLoopEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfOpenLoopEntity.handle(_connection, loop)
  }

  public override fun observeActive(): Flow<List<OpenLoopEntity>> {
    val _sql: String =
        "SELECT * FROM open_loops WHERE status IN ('open','snoozed') ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("open_loops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceSessionId: Int = getColumnIndexOrThrow(_stmt, "sourceSessionId")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemindedAt: Int = getColumnIndexOrThrow(_stmt, "remindedAt")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<OpenLoopEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OpenLoopEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpRemindedAt: String?
          if (_stmt.isNull(_columnIndexOfRemindedAt)) {
            _tmpRemindedAt = null
          } else {
            _tmpRemindedAt = _stmt.getText(_columnIndexOfRemindedAt)
          }
          val _tmpSnoozedUntil: String?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmpSnoozedUntil = null
          } else {
            _tmpSnoozedUntil = _stmt.getText(_columnIndexOfSnoozedUntil)
          }
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          _item =
              OpenLoopEntity(_tmpId,_tmpText,_tmpCategory,_tmpSourceSessionId,_tmpSourceMessageId,_tmpStatus,_tmpCreatedAt,_tmpRemindedAt,_tmpSnoozedUntil,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<OpenLoopEntity>> {
    val _sql: String = "SELECT * FROM open_loops ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("open_loops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceSessionId: Int = getColumnIndexOrThrow(_stmt, "sourceSessionId")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemindedAt: Int = getColumnIndexOrThrow(_stmt, "remindedAt")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<OpenLoopEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OpenLoopEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpRemindedAt: String?
          if (_stmt.isNull(_columnIndexOfRemindedAt)) {
            _tmpRemindedAt = null
          } else {
            _tmpRemindedAt = _stmt.getText(_columnIndexOfRemindedAt)
          }
          val _tmpSnoozedUntil: String?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmpSnoozedUntil = null
          } else {
            _tmpSnoozedUntil = _stmt.getText(_columnIndexOfSnoozedUntil)
          }
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          _item =
              OpenLoopEntity(_tmpId,_tmpText,_tmpCategory,_tmpSourceSessionId,_tmpSourceMessageId,_tmpStatus,_tmpCreatedAt,_tmpRemindedAt,_tmpSnoozedUntil,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listOpen(): List<OpenLoopEntity> {
    val _sql: String = "SELECT * FROM open_loops WHERE status = 'open' ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceSessionId: Int = getColumnIndexOrThrow(_stmt, "sourceSessionId")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemindedAt: Int = getColumnIndexOrThrow(_stmt, "remindedAt")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<OpenLoopEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OpenLoopEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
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
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpRemindedAt: String?
          if (_stmt.isNull(_columnIndexOfRemindedAt)) {
            _tmpRemindedAt = null
          } else {
            _tmpRemindedAt = _stmt.getText(_columnIndexOfRemindedAt)
          }
          val _tmpSnoozedUntil: String?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmpSnoozedUntil = null
          } else {
            _tmpSnoozedUntil = _stmt.getText(_columnIndexOfSnoozedUntil)
          }
          val _tmpCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
          }
          _item =
              OpenLoopEntity(_tmpId,_tmpText,_tmpCategory,_tmpSourceSessionId,_tmpSourceMessageId,_tmpStatus,_tmpCreatedAt,_tmpRemindedAt,_tmpSnoozedUntil,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun similarOpenCount(text: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM open_loops WHERE LOWER(text) = LOWER(?) AND status IN ('open','snoozed')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, text)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setStatus(
    id: Long,
    status: String,
    completedAt: String?,
  ): Unit {
    val _sql: String = "UPDATE open_loops SET status = ?, completedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        if (completedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, completedAt)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun snooze(id: Long, until: String): Unit {
    val _sql: String = "UPDATE open_loops SET status = 'snoozed', snoozedUntil = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, until)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reopenExpiredSnoozed(now: String): Int {
    val _sql: String =
        "UPDATE open_loops\n            SET status = 'open', snoozedUntil = NULL\n            WHERE status = 'snoozed'\n              AND snoozedUntil IS NOT NULL\n              AND julianday(snoozedUntil) <= julianday(?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, now)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
