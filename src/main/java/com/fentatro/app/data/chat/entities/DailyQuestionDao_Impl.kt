/*
 * Reads and writes the daily_questions table through one RoomDatabase. Inserts go through a single
 * adapter built in init, while each query prepares its own statement, binds its arguments and
 * looks up column indexes by name. Each row is rebuilt into a DailyQuestionEntity, with integer
 * 0/1 turned into booleans and SQL NULL turned into null. Statements are closed in a finally
 * block. Reads run through performSuspending as read-only; inserts and updates run as writes
 * inside a transaction.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER"])
public class DailyQuestionDao_Impl(
  __db: RoomDatabase,
) : DailyQuestionDao {
  /**
   * Shared by every method; each call hands it to performSuspending, which supplies the connection
   * used for that call.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call.
   */
  private val __insertAdapterOfDailyQuestionEntity: EntityInsertAdapter<DailyQuestionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDailyQuestionEntity = object : EntityInsertAdapter<DailyQuestionEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. Any other id,
      // combined with OR REPLACE, overwrites the row that has that id. For example, id 0 creates a
      // new row, while id 5 replaces row 5 if it exists.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `daily_questions` (`id`,`questionText`,`category`,`askedAt`,`answered`,`answerText`,`answerFactId`,`skipped`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Placeholders are bound in the same order as the column list in createQuery; changing one
      // without the other misaligns the columns.
      protected override fun bind(statement: SQLiteStatement, entity: DailyQuestionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.questionText)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.askedAt)
        // Booleans are stored as 1 or 0; the read methods treat any nonzero value as true.
        val _tmp: Int = if (entity.answered) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpAnswerText: String? = entity.answerText
        // A null answer is bound as SQL NULL rather than as text, so the read paths can return it
        // as null again.
        if (_tmpAnswerText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAnswerText)
        }
        val _tmpAnswerFactId: String? = entity.answerFactId
        if (_tmpAnswerFactId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAnswerFactId)
        }
        val _tmp_1: Int = if (entity.skipped) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
      }
    }
  }

  /**
   * Returns the rowid that was written, either newly assigned or the replaced row's id. It runs as
   * a write inside a transaction.
   */
  public override suspend fun insert(question: DailyQuestionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDailyQuestionEntity.insertAndReturnId(_connection, question)
    _result
  }

  /**
   * Orders by comparing askedAt as text, newest first, so the order follows the string ordering of
   * the stored timestamps.
   */
  public override suspend fun listRecent(limit: Int): List<DailyQuestionEntity> {
    val _sql: String = "SELECT * FROM daily_questions ORDER BY askedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A limit of 3 returns at most 3 rows. In SQLite a negative LIMIT removes the cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Indexes are resolved once per call, not once per row. The lookup throws if the result
        // set lacks a named column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAskedAt: Int = getColumnIndexOrThrow(_stmt, "askedAt")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfAnswerText: Int = getColumnIndexOrThrow(_stmt, "answerText")
        val _columnIndexOfAnswerFactId: Int = getColumnIndexOrThrow(_stmt, "answerFactId")
        val _columnIndexOfSkipped: Int = getColumnIndexOrThrow(_stmt, "skipped")
        val _result: MutableList<DailyQuestionEntity> = mutableListOf()
        // step() returns false once rows run out, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: DailyQuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuestionText: String
          _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAskedAt: String
          _tmpAskedAt = _stmt.getText(_columnIndexOfAskedAt)
          val _tmpAnswered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp != 0
          val _tmpAnswerText: String?
          if (_stmt.isNull(_columnIndexOfAnswerText)) {
            _tmpAnswerText = null
          } else {
            _tmpAnswerText = _stmt.getText(_columnIndexOfAnswerText)
          }
          val _tmpAnswerFactId: String?
          if (_stmt.isNull(_columnIndexOfAnswerFactId)) {
            _tmpAnswerFactId = null
          } else {
            _tmpAnswerFactId = _stmt.getText(_columnIndexOfAnswerFactId)
          }
          val _tmpSkipped: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSkipped).toInt()
          _tmpSkipped = _tmp_1 != 0
          _item = DailyQuestionEntity(_tmpId,_tmpQuestionText,_tmpCategory,_tmpAskedAt,_tmpAnswered,_tmpAnswerText,_tmpAnswerFactId,_tmpSkipped)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a column lookup or row read throws, so the statement is never left open.
        _stmt.close()
      }
    }
  }

  /**
   * Finds the newest question that is neither answered nor skipped, or returns null if there is
   * none.
   */
  public override suspend fun activePending(): DailyQuestionEntity? {
    val _sql: String = "SELECT * FROM daily_questions WHERE answered = 0 AND skipped = 0 ORDER BY askedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAskedAt: Int = getColumnIndexOrThrow(_stmt, "askedAt")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfAnswerText: Int = getColumnIndexOrThrow(_stmt, "answerText")
        val _columnIndexOfAnswerFactId: Int = getColumnIndexOrThrow(_stmt, "answerFactId")
        val _columnIndexOfSkipped: Int = getColumnIndexOrThrow(_stmt, "skipped")
        val _result: DailyQuestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuestionText: String
          _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAskedAt: String
          _tmpAskedAt = _stmt.getText(_columnIndexOfAskedAt)
          val _tmpAnswered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp != 0
          val _tmpAnswerText: String?
          if (_stmt.isNull(_columnIndexOfAnswerText)) {
            _tmpAnswerText = null
          } else {
            _tmpAnswerText = _stmt.getText(_columnIndexOfAnswerText)
          }
          val _tmpAnswerFactId: String?
          if (_stmt.isNull(_columnIndexOfAnswerFactId)) {
            _tmpAnswerFactId = null
          } else {
            _tmpAnswerFactId = _stmt.getText(_columnIndexOfAnswerFactId)
          }
          val _tmpSkipped: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSkipped).toInt()
          _tmpSkipped = _tmp_1 != 0
          _result = DailyQuestionEntity(_tmpId,_tmpQuestionText,_tmpCategory,_tmpAskedAt,_tmpAnswered,_tmpAnswerText,_tmpAnswerFactId,_tmpSkipped)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * sinceIso is compared with askedAt as text, and >= includes a row whose askedAt equals sinceIso
   * exactly. Returns the newest such row, or null.
   */
  public override suspend fun mostRecentSince(sinceIso: String): DailyQuestionEntity? {
    val _sql: String = "SELECT * FROM daily_questions WHERE askedAt >= ? ORDER BY askedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sinceIso)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAskedAt: Int = getColumnIndexOrThrow(_stmt, "askedAt")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfAnswerText: Int = getColumnIndexOrThrow(_stmt, "answerText")
        val _columnIndexOfAnswerFactId: Int = getColumnIndexOrThrow(_stmt, "answerFactId")
        val _columnIndexOfSkipped: Int = getColumnIndexOrThrow(_stmt, "skipped")
        val _result: DailyQuestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuestionText: String
          _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAskedAt: String
          _tmpAskedAt = _stmt.getText(_columnIndexOfAskedAt)
          val _tmpAnswered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp != 0
          val _tmpAnswerText: String?
          if (_stmt.isNull(_columnIndexOfAnswerText)) {
            _tmpAnswerText = null
          } else {
            _tmpAnswerText = _stmt.getText(_columnIndexOfAnswerText)
          }
          val _tmpAnswerFactId: String?
          if (_stmt.isNull(_columnIndexOfAnswerFactId)) {
            _tmpAnswerFactId = null
          } else {
            _tmpAnswerFactId = _stmt.getText(_columnIndexOfAnswerFactId)
          }
          val _tmpSkipped: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSkipped).toInt()
          _tmpSkipped = _tmp_1 != 0
          _result = DailyQuestionEntity(_tmpId,_tmpQuestionText,_tmpCategory,_tmpAskedAt,_tmpAnswered,_tmpAnswerText,_tmpAnswerFactId,_tmpSkipped)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countByText(text: String): Int {
    // Compares case-insensitively by lowering both sides, so "Hi" and "hi" count as the same text.
    // SQLite's built-in LOWER folds only ASCII letters.
    val _sql: String = "SELECT COUNT(*) FROM daily_questions WHERE LOWER(questionText) = LOWER(?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, text)
        val _result: Int
        // COUNT(*) always yields one row, so the 0 fallback only applies if step() reports no row.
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

  /**
   * Counts skipped rows among the n newest by askedAt; the skipped rows need not be next to each
   * other. For example, with n = 3 and the newest three rows being skipped, answered and skipped,
   * the result is 2.
   */
  public override suspend fun consecutiveSkippedCount(n: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM (SELECT * FROM daily_questions ORDER BY askedAt DESC LIMIT ?) WHERE skipped = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, n.toLong())
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT is read as a Long and narrowed to Int.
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

  /**
   * Sets answered to 1 and stores the answer and the optional fact id, leaving skipped unchanged.
   * An id that matches no row updates nothing and raises no error.
   */
  public override suspend fun markAnswered(
    id: Long,
    answer: String,
    factId: String?,
  ): Unit {
    val _sql: String = "UPDATE daily_questions SET answered = 1, answerText = ?, answerFactId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, answer)
        // Argument indexes follow the placeholder order in the UPDATE: answer, then factId, then
        // id.
        _argIndex = 2
        // A null factId is stored as SQL NULL, which the read paths return as null.
        if (factId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, factId)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // A single step() executes the UPDATE; no result rows are read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSkipped(id: Long): Unit {
    // Only skipped changes; answered and the answer columns keep their current values.
    val _sql: String = "UPDATE daily_questions SET skipped = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column binds directly as text or integer, with no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
