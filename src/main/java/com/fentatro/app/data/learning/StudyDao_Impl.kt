/*
 * Implements StudyDao with Room over three tables: study_courses, study_cards and study_questions.
 * Every write goes through an insert or update adapter built once in the constructor. Each adapter
 * binds an entity's fields to positional parameters in the same order as its SQL column list. The
 * composite write methods run StudyDao's own default bodies inside one suspending transaction.
 * Reads limit rows to a caller-supplied set of account hashes by expanding an IN list with one
 * placeholder per hash. The two observe methods return Flows that query again whenever any of the
 * three tables changes: they load courses first, then attach cards and questions through batched
 * IN queries keyed by course id.
 */
package com.fentatro.app.data.learning

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds one RoomDatabase and five adapters whose SQL text and binders never change after
 * construction. Every public method does one of three things: borrows a connection through
 * performSuspending, builds a Flow through createFlow, or wraps a StudyDao default body in
 * performInTransactionSuspending. Apart from these fields, no state survives between calls.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "DEPRECATION"])
public class StudyDao_Impl(
  __db: RoomDatabase,
) : StudyDao {
  /**
   * Supplies connections and transactions to every method, and its table invalidation is what
   * makes the observe Flows emit again.
   */
  private val __db: RoomDatabase

  /**
   * Binds the nine course columns. OR ABORT means a constraint clash, such as a course id already
   * present, throws and cancels the statement instead of replacing the existing row.
   */
  private val __insertAdapterOfStudyCourseEntity: EntityInsertAdapter<StudyCourseEntity>

  /**
   * Binds all fifteen card columns with the same OR ABORT behaviour, so inserting a card id that
   * already exists throws rather than overwriting the card.
   */
  private val __insertAdapterOfStudyCardEntity: EntityInsertAdapter<StudyCardEntity>

  /**
   * Binds all fifteen question columns. A clashing question id aborts the statement the same way
   * as for cards and courses.
   */
  private val __insertAdapterOfStudyQuestionEntity: EntityInsertAdapter<StudyQuestionEntity>

  /**
   * Rewrites every card column of the row whose id matches the entity's id. Parameter 16 repeats
   * the id for the WHERE clause.
   */
  private val __updateAdapterOfStudyCardEntity: EntityDeleteOrUpdateAdapter<StudyCardEntity>

  /**
   * Question counterpart of the card update adapter: fifteen SET parameters followed by the id
   * again as the WHERE key.
   */
  private val __updateAdapterOfStudyQuestionEntity: EntityDeleteOrUpdateAdapter<StudyQuestionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfStudyCourseEntity = object : EntityInsertAdapter<StudyCourseEntity>() {
      // Parameter positions 1 to 9 follow this column list, and bind below must use exactly that
      // order. Adding or reordering a column means changing both the list and every index after
      // it.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `study_courses` (`id`,`accountHash`,`title`,`description`,`sourceName`,`sourceMimeType`,`sourceUri`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyCourseEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountHash)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.description)
        statement.bindText(5, entity.sourceName)
        statement.bindText(6, entity.sourceMimeType)
        // A null sourceUri is stored as SQL NULL. Every other course text field is non-null and is
        // bound directly.
        val _tmpSourceUri: String? = entity.sourceUri
        if (_tmpSourceUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceUri)
        }
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__insertAdapterOfStudyCardEntity = object : EntityInsertAdapter<StudyCardEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `study_cards` (`id`,`courseId`,`front`,`back`,`sourcePage`,`sourceLabel`,`sourceQuote`,`dueAt`,`intervalDays`,`easeFactor`,`repetitions`,`lapses`,`lastReviewedAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyCardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.courseId)
        statement.bindText(3, entity.front)
        statement.bindText(4, entity.back)
        // sourcePage and lastReviewedAt are nullable and become SQL NULL when absent. Int fields
        // are widened to Long because SQLite integers are bound as 64-bit values.
        val _tmpSourcePage: Int? = entity.sourcePage
        if (_tmpSourcePage == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSourcePage.toLong())
        }
        statement.bindText(6, entity.sourceLabel)
        statement.bindText(7, entity.sourceQuote)
        statement.bindLong(8, entity.dueAt)
        statement.bindLong(9, entity.intervalDays.toLong())
        // easeFactor is the only floating-point card column and is stored as a REAL.
        statement.bindDouble(10, entity.easeFactor)
        statement.bindLong(11, entity.repetitions.toLong())
        statement.bindLong(12, entity.lapses.toLong())
        val _tmpLastReviewedAt: Long? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastReviewedAt)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }
    this.__insertAdapterOfStudyQuestionEntity = object : EntityInsertAdapter<StudyQuestionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `study_questions` (`id`,`courseId`,`prompt`,`optionsJson`,`correctOptionIndex`,`explanation`,`sourcePage`,`sourceLabel`,`sourceQuote`,`attempts`,`correctAnswers`,`lastSelectedIndex`,`lastAnsweredAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyQuestionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.courseId)
        statement.bindText(3, entity.prompt)
        statement.bindText(4, entity.optionsJson)
        // correctOptionIndex is a non-null Int widened to Long. optionsJson is bound as plain text
        // with no parsing here.
        statement.bindLong(5, entity.correctOptionIndex.toLong())
        statement.bindText(6, entity.explanation)
        val _tmpSourcePage: Int? = entity.sourcePage
        if (_tmpSourcePage == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSourcePage.toLong())
        }
        statement.bindText(8, entity.sourceLabel)
        statement.bindText(9, entity.sourceQuote)
        statement.bindLong(10, entity.attempts.toLong())
        statement.bindLong(11, entity.correctAnswers.toLong())
        // lastSelectedIndex and lastAnsweredAt are both nullable, so each is checked and bound as
        // NULL on its own.
        val _tmpLastSelectedIndex: Int? = entity.lastSelectedIndex
        if (_tmpLastSelectedIndex == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastSelectedIndex.toLong())
        }
        val _tmpLastAnsweredAt: Long? = entity.lastAnsweredAt
        if (_tmpLastAnsweredAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastAnsweredAt)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }
    this.__updateAdapterOfStudyCardEntity = object : EntityDeleteOrUpdateAdapter<StudyCardEntity>() {
      // The SET list has fifteen parameters and the WHERE clause a sixteenth. If no row has the
      // id, nothing changes and no row is inserted.
      protected override fun createQuery(): String = "UPDATE OR ABORT `study_cards` SET `id` = ?,`courseId` = ?,`front` = ?,`back` = ?,`sourcePage` = ?,`sourceLabel` = ?,`sourceQuote` = ?,`dueAt` = ?,`intervalDays` = ?,`easeFactor` = ?,`repetitions` = ?,`lapses` = ?,`lastReviewedAt` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudyCardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.courseId)
        statement.bindText(3, entity.front)
        statement.bindText(4, entity.back)
        val _tmpSourcePage: Int? = entity.sourcePage
        if (_tmpSourcePage == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSourcePage.toLong())
        }
        statement.bindText(6, entity.sourceLabel)
        statement.bindText(7, entity.sourceQuote)
        statement.bindLong(8, entity.dueAt)
        statement.bindLong(9, entity.intervalDays.toLong())
        statement.bindDouble(10, entity.easeFactor)
        statement.bindLong(11, entity.repetitions.toLong())
        statement.bindLong(12, entity.lapses.toLong())
        val _tmpLastReviewedAt: Long? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastReviewedAt)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        // The WHERE key is the same id bound at position 1. The update therefore never moves a row
        // to a different id; it only rewrites the other columns in place.
        statement.bindText(16, entity.id)
      }
    }
    this.__updateAdapterOfStudyQuestionEntity = object : EntityDeleteOrUpdateAdapter<StudyQuestionEntity>() {
      // Same shape as the card update: fifteen SET parameters, then the id again as the WHERE key.
      protected override fun createQuery(): String = "UPDATE OR ABORT `study_questions` SET `id` = ?,`courseId` = ?,`prompt` = ?,`optionsJson` = ?,`correctOptionIndex` = ?,`explanation` = ?,`sourcePage` = ?,`sourceLabel` = ?,`sourceQuote` = ?,`attempts` = ?,`correctAnswers` = ?,`lastSelectedIndex` = ?,`lastAnsweredAt` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudyQuestionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.courseId)
        statement.bindText(3, entity.prompt)
        statement.bindText(4, entity.optionsJson)
        statement.bindLong(5, entity.correctOptionIndex.toLong())
        statement.bindText(6, entity.explanation)
        val _tmpSourcePage: Int? = entity.sourcePage
        if (_tmpSourcePage == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSourcePage.toLong())
        }
        statement.bindText(8, entity.sourceLabel)
        statement.bindText(9, entity.sourceQuote)
        statement.bindLong(10, entity.attempts.toLong())
        statement.bindLong(11, entity.correctAnswers.toLong())
        val _tmpLastSelectedIndex: Int? = entity.lastSelectedIndex
        if (_tmpLastSelectedIndex == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastSelectedIndex.toLong())
        }
        val _tmpLastAnsweredAt: Long? = entity.lastAnsweredAt
        if (_tmpLastAnsweredAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastAnsweredAt)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        // The id is bound a second time here as the WHERE key, mirroring position 1.
        statement.bindText(16, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (read-only false, transaction true). A
   * duplicate course id makes the OR ABORT insert throw, and the exception reaches the caller.
   */
  public override suspend fun insertCourse(course: StudyCourseEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyCourseEntity.insert(_connection, course)
  }

  /**
   * The adapter inserts the cards one by one inside this single transaction, so a failing row
   * rolls back the whole list. An empty list inserts nothing and returns normally.
   */
  public override suspend fun insertCards(cards: List<StudyCardEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyCardEntity.insert(_connection, cards)
  }

  /**
   * Same transactional list insert for questions: either all rows go in or none do.
   */
  public override suspend fun insertQuestions(questions: List<StudyQuestionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyQuestionEntity.insert(_connection, questions)
  }

  /**
   * handle returns how many rows the UPDATE changed. The result is 0 when no card has this id, and
   * 1 when a card with that id exists.
   */
  public override suspend fun updateCard(card: StudyCardEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfStudyCardEntity.handle(_connection, card)
    _result
  }

  /**
   * Returns 0 when no question has this id. Callers can use that count to tell a missing row from
   * a successful update.
   */
  public override suspend fun updateQuestion(question: StudyQuestionEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfStudyQuestionEntity.handle(_connection, question)
    _result
  }

  /**
   * Delegates to StudyDao's default body and runs it inside one suspending transaction, so all the
   * writes it makes commit together or roll back together.
   */
  public override suspend fun insertCourseGraph(
    course: StudyCourseEntity,
    cards: List<StudyCardEntity>,
    questions: List<StudyQuestionEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@StudyDao_Impl.insertCourseGraph(course, cards, questions)
  }

  /**
   * Same wrapping for the default updateCardAndTouch body, so its update steps are applied as one
   * unit.
   */
  public override suspend fun updateCardAndTouch(card: StudyCardEntity, updatedAt: Long): Unit = performInTransactionSuspending(__db) {
    super@StudyDao_Impl.updateCardAndTouch(card, updatedAt)
  }

  /**
   * Runs the default updateQuestionAndTouch body in one transaction, so the question write and any
   * related update cannot land separately.
   */
  public override suspend fun updateQuestionAndTouch(question: StudyQuestionEntity, updatedAt: Long): Unit = performInTransactionSuspending(__db) {
    super@StudyDao_Impl.updateQuestionAndTouch(question, updatedAt)
  }

  /**
   * The returned String comes straight from the default body. Running it in one transaction keeps
   * all its reads and inserts together, with no other write committed between them.
   */
  public override suspend fun insertCourseGraphIfAbsent(
    course: StudyCourseEntity,
    cards: List<StudyCardEntity>,
    questions: List<StudyQuestionEntity>,
    candidateIds: List<String>,
    accountHashes: Collection<String>,
  ): String = performInTransactionSuspending(__db) {
    super@StudyDao_Impl.insertCourseGraphIfAbsent(course, cards, questions, candidateIds, accountHashes)
  }

  /**
   * Fills each list in _map with the cards whose courseId equals that list's key. Callers seed the
   * map with one empty list per course id, so a course with no cards keeps its empty list instead
   * of losing its key.
   */
  private fun __fetchRelationshipstudyCardsAscomFentatroAppDataLearningStudyCardEntity(
    _connection: SQLiteConnection,
    _map: ArrayMap<String, MutableList<StudyCardEntity>>,
  ) {
    val __mapKeySet: Set<String> = _map.keys
    // An empty map has nothing to look up, so the method returns before building a query with an
    // empty IN list.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // With more than 999 keys, recursiveFetchArrayMap splits the map into batches and calls this
    // method again for each batch. For example, 2,500 courses become batches of 999, 999 and 502
    // keys, each run as a separate query.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipstudyCardsAscomFentatroAppDataLearningStudyCardEntity(_connection, _tmpMap)
      }
      return
    }
    val _sql: String = buildString {
      append("SELECT `id`,`courseId`,`front`,`back`,`sourcePage`,`sourceLabel`,`sourceQuote`,`dueAt`,`intervalDays`,`easeFactor`,`repetitions`,`lapses`,`lastReviewedAt`,`createdAt`,`updatedAt` FROM `study_cards` WHERE `courseId` IN (")
      val _inputSize: Int = __mapKeySet.size
      // Adds one placeholder per key, so three course ids give IN (?,?,?).
      appendPlaceholders(this, _inputSize)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds the keys in the key set's iteration order, starting at parameter 1. Order does not
    // matter to IN, only the set of values does.
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // The grouping column is looked up by name. If it is missing, the lists are left unchanged
      // and the method returns.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "courseId")
      if (_itemKeyIndex == -1) {
        return
      }
      // The other indexes are fixed because they mirror the explicit SELECT column list above. If
      // that list is reordered, these numbers must follow it.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfCourseId: Int = 1
      val _columnIndexOfFront: Int = 2
      val _columnIndexOfBack: Int = 3
      val _columnIndexOfSourcePage: Int = 4
      val _columnIndexOfSourceLabel: Int = 5
      val _columnIndexOfSourceQuote: Int = 6
      val _columnIndexOfDueAt: Int = 7
      val _columnIndexOfIntervalDays: Int = 8
      val _columnIndexOfEaseFactor: Int = 9
      val _columnIndexOfRepetitions: Int = 10
      val _columnIndexOfLapses: Int = 11
      val _columnIndexOfLastReviewedAt: Int = 12
      val _columnIndexOfCreatedAt: Int = 13
      val _columnIndexOfUpdatedAt: Int = 14
      // Cards are added in whatever order SQLite returns them, since the query has no ORDER BY.
      while (_stmt.step()) {
        val _tmpKey: String = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<StudyCardEntity>? = _map[_tmpKey]
        // A row whose courseId is not a key in this map is skipped rather than creating a new
        // entry.
        if (_tmpRelation != null) {
          val _item_1: StudyCardEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCourseId: String
          _tmpCourseId = _stmt.getText(_columnIndexOfCourseId)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpBack: String
          _tmpBack = _stmt.getText(_columnIndexOfBack)
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            // Integer columns are read as Long and narrowed with toInt, which keeps only the low
            // 32 bits of a larger stored value.
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpSourceQuote: String
          _tmpSourceQuote = _stmt.getText(_columnIndexOfSourceQuote)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = StudyCardEntity(_tmpId,_tmpCourseId,_tmpFront,_tmpBack,_tmpSourcePage,_tmpSourceLabel,_tmpSourceQuote,_tmpDueAt,_tmpIntervalDays,_tmpEaseFactor,_tmpRepetitions,_tmpLapses,_tmpLastReviewedAt,_tmpCreatedAt,_tmpUpdatedAt)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closing in finally releases the statement even when reading a row throws.
      _stmt.close()
    }
  }

  /**
   * Question counterpart of the card relation fetch. It fills the pre-seeded per-course lists in
   * _map and uses the same early return, 999-key batching and name-based lookup of the courseId
   * column.
   */
  private fun __fetchRelationshipstudyQuestionsAscomFentatroAppDataLearningStudyQuestionEntity(
    _connection: SQLiteConnection,
    _map: ArrayMap<String, MutableList<StudyQuestionEntity>>,
  ) {
    val __mapKeySet: Set<String> = _map.keys
    if (__mapKeySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipstudyQuestionsAscomFentatroAppDataLearningStudyQuestionEntity(_connection, _tmpMap)
      }
      return
    }
    val _sql: String = buildString {
      // The column order here fixes the constant indexes assigned below, from id at 0 to updatedAt
      // at 14.
      append("SELECT `id`,`courseId`,`prompt`,`optionsJson`,`correctOptionIndex`,`explanation`,`sourcePage`,`sourceLabel`,`sourceQuote`,`attempts`,`correctAnswers`,`lastSelectedIndex`,`lastAnsweredAt`,`createdAt`,`updatedAt` FROM `study_questions` WHERE `courseId` IN (")
      val _inputSize: Int = __mapKeySet.size
      appendPlaceholders(this, _inputSize)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "courseId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfCourseId: Int = 1
      val _columnIndexOfPrompt: Int = 2
      val _columnIndexOfOptionsJson: Int = 3
      val _columnIndexOfCorrectOptionIndex: Int = 4
      val _columnIndexOfExplanation: Int = 5
      val _columnIndexOfSourcePage: Int = 6
      val _columnIndexOfSourceLabel: Int = 7
      val _columnIndexOfSourceQuote: Int = 8
      val _columnIndexOfAttempts: Int = 9
      val _columnIndexOfCorrectAnswers: Int = 10
      val _columnIndexOfLastSelectedIndex: Int = 11
      val _columnIndexOfLastAnsweredAt: Int = 12
      val _columnIndexOfCreatedAt: Int = 13
      val _columnIndexOfUpdatedAt: Int = 14
      while (_stmt.step()) {
        val _tmpKey: String = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<StudyQuestionEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: StudyQuestionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCourseId: String
          _tmpCourseId = _stmt.getText(_columnIndexOfCourseId)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectOptionIndex: Int
          // correctOptionIndex, attempts and correctAnswers are read as Long and narrowed to Int,
          // the same way as the card counters.
          _tmpCorrectOptionIndex = _stmt.getLong(_columnIndexOfCorrectOptionIndex).toInt()
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpSourceQuote: String
          _tmpSourceQuote = _stmt.getText(_columnIndexOfSourceQuote)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpLastSelectedIndex: Int?
          if (_stmt.isNull(_columnIndexOfLastSelectedIndex)) {
            _tmpLastSelectedIndex = null
          } else {
            // lastSelectedIndex keeps the NULL-versus-value distinction the insert adapter wrote.
            _tmpLastSelectedIndex = _stmt.getLong(_columnIndexOfLastSelectedIndex).toInt()
          }
          val _tmpLastAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAnsweredAt)) {
            _tmpLastAnsweredAt = null
          } else {
            _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = StudyQuestionEntity(_tmpId,_tmpCourseId,_tmpPrompt,_tmpOptionsJson,_tmpCorrectOptionIndex,_tmpExplanation,_tmpSourcePage,_tmpSourceLabel,_tmpSourceQuote,_tmpAttempts,_tmpCorrectAnswers,_tmpLastSelectedIndex,_tmpLastAnsweredAt,_tmpCreatedAt,_tmpUpdatedAt)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits every course stored under any of the given hashes, newest updatedAt first, each with all
   * its cards and questions. An empty hash collection gives an empty IN list, which SQLite treats
   * as matching no row, so the emitted list is empty.
   */
  public override fun observeCourseGraphs(accountHashes: Collection<String>): Flow<List<StudyCourseGraph>> {
    val _sql: String = buildString {
      append("SELECT * FROM study_courses WHERE accountHash IN (")
      val _inputSize: Int = accountHashes.size
      appendPlaceholders(this, _inputSize)
      append(") ORDER BY updatedAt DESC")
    }
    // createFlow runs this block in a transaction and runs it again whenever any of the three
    // named tables changes. An edit to a single card or question therefore re-emits the whole
    // course list.
    return createFlow(__db, true, arrayOf("study_cards", "study_questions", "study_courses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in accountHashes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // getColumnIndexOrThrow fails immediately if SELECT * lacks a column the course entity
        // needs, instead of reading the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountHash: Int = getColumnIndexOrThrow(_stmt, "accountHash")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceMimeType: Int = getColumnIndexOrThrow(_stmt, "sourceMimeType")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _collectionCards: ArrayMap<String, MutableList<StudyCardEntity>> = ArrayMap<String, MutableList<StudyCardEntity>>()
        val _collectionQuestions: ArrayMap<String, MutableList<StudyQuestionEntity>> = ArrayMap<String, MutableList<StudyQuestionEntity>>()
        // The first pass over the course rows only collects ids, giving each course an empty card
        // list and an empty question list.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionCards.containsKey(_tmpKey)) {
            _collectionCards.put(_tmpKey, mutableListOf<StudyCardEntity>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionQuestions.containsKey(_tmpKey_1)) {
            _collectionQuestions.put(_tmpKey_1, mutableListOf<StudyQuestionEntity>())
          }
        }
        // reset rewinds the statement and keeps its bindings, so the same course rows can be read
        // again after the relation queries run on this connection.
        _stmt.reset()
        // Both helpers fill the seeded lists in place. A course with three cards and no questions
        // ends up with a three-item card list and an empty question list.
        __fetchRelationshipstudyCardsAscomFentatroAppDataLearningStudyCardEntity(_connection, _collectionCards)
        __fetchRelationshipstudyQuestionsAscomFentatroAppDataLearningStudyQuestionEntity(_connection, _collectionQuestions)
        val _result: MutableList<StudyCourseGraph> = mutableListOf<StudyCourseGraph>()
        // The second pass builds one StudyCourseGraph per course row, keeping the query's
        // updatedAt DESC order.
        while (_stmt.step()) {
          val _item_1: StudyCourseGraph
          val _tmpCourse: StudyCourseEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountHash: String
          _tmpAccountHash = _stmt.getText(_columnIndexOfAccountHash)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpSourceMimeType: String
          _tmpSourceMimeType = _stmt.getText(_columnIndexOfSourceMimeType)
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpCourse = StudyCourseEntity(_tmpId,_tmpAccountHash,_tmpTitle,_tmpDescription,_tmpSourceName,_tmpSourceMimeType,_tmpSourceUri,_tmpCreatedAt,_tmpUpdatedAt)
          val _tmpCardsCollection: MutableList<StudyCardEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          // getValue cannot miss here, because the first pass inserted every id that this pass
          // reads.
          _tmpCardsCollection = _collectionCards.getValue(_tmpKey_2)
          val _tmpQuestionsCollection: MutableList<StudyQuestionEntity>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          _tmpQuestionsCollection = _collectionQuestions.getValue(_tmpKey_3)
          _item_1 = StudyCourseGraph(_tmpCourse,_tmpCardsCollection,_tmpQuestionsCollection)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-course variant. It emits the graph for courseId only while that course's accountHash is
   * in the given set, and null otherwise, including after the course is deleted. It re-emits on
   * changes to the same three tables.
   */
  public override fun observeCourseGraph(courseId: String, accountHashes: Collection<String>): Flow<StudyCourseGraph?> {
    val _sql: String = buildString {
      append("SELECT * FROM study_courses WHERE id = ? AND accountHash IN (")
      val _inputSize: Int = accountHashes.size
      appendPlaceholders(this, _inputSize)
      append(") LIMIT 1")
    }
    return createFlow(__db, true, arrayOf("study_cards", "study_questions", "study_courses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // courseId takes parameter 1, so the hashes start at 2. With hashes [a, b], the binds are
        // 1=courseId, 2=a and 3=b.
        _stmt.bindText(_argIndex, courseId)
        _argIndex = 2
        for (_item: String in accountHashes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountHash: Int = getColumnIndexOrThrow(_stmt, "accountHash")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceMimeType: Int = getColumnIndexOrThrow(_stmt, "sourceMimeType")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _collectionCards: ArrayMap<String, MutableList<StudyCardEntity>> = ArrayMap<String, MutableList<StudyCardEntity>>()
        val _collectionQuestions: ArrayMap<String, MutableList<StudyQuestionEntity>> = ArrayMap<String, MutableList<StudyQuestionEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionCards.containsKey(_tmpKey)) {
            _collectionCards.put(_tmpKey, mutableListOf<StudyCardEntity>())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionQuestions.containsKey(_tmpKey_1)) {
            _collectionQuestions.put(_tmpKey_1, mutableListOf<StudyQuestionEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipstudyCardsAscomFentatroAppDataLearningStudyCardEntity(_connection, _collectionCards)
        __fetchRelationshipstudyQuestionsAscomFentatroAppDataLearningStudyQuestionEntity(_connection, _collectionQuestions)
        val _result: StudyCourseGraph?
        if (_stmt.step()) {
          val _tmpCourse: StudyCourseEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountHash: String
          _tmpAccountHash = _stmt.getText(_columnIndexOfAccountHash)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpSourceMimeType: String
          _tmpSourceMimeType = _stmt.getText(_columnIndexOfSourceMimeType)
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpCourse = StudyCourseEntity(_tmpId,_tmpAccountHash,_tmpTitle,_tmpDescription,_tmpSourceName,_tmpSourceMimeType,_tmpSourceUri,_tmpCreatedAt,_tmpUpdatedAt)
          val _tmpCardsCollection: MutableList<StudyCardEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          _tmpCardsCollection = _collectionCards.getValue(_tmpKey_2)
          val _tmpQuestionsCollection: MutableList<StudyQuestionEntity>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          _tmpQuestionsCollection = _collectionQuestions.getValue(_tmpKey_3)
          _result = StudyCourseGraph(_tmpCourse,_tmpCardsCollection,_tmpQuestionsCollection)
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
   * Returns the card only when its parent course belongs to one of the given hashes. The INNER
   * JOIN also drops a card whose course row is missing. A wrong id or a different owner gives
   * null.
   */
  public override suspend fun getOwnedCard(cardId: String, accountHashes: Collection<String>): StudyCardEntity? {
    val _sql: String = buildString {
      // The line breaks and indentation in this SQL text are only layout and do not change the
      // query.
      append("\n")
      append("        SELECT card.* FROM study_cards AS card\n")
      append("        INNER JOIN study_courses AS course ON course.id = card.courseId\n")
      append("        WHERE card.id = ? AND course.accountHash IN (")
      val _inputSize: Int = accountHashes.size
      appendPlaceholders(this, _inputSize)
      append(")")
      append("\n")
      append("        LIMIT 1")
      append("\n")
      append("        ")
    }
    // Uses a read-only connection without a transaction, since this is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cardId)
        _argIndex = 2
        for (_item: String in accountHashes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The names resolve against card.*, so they refer to study_cards columns even though the
        // query joins study_courses.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCourseId: Int = getColumnIndexOrThrow(_stmt, "courseId")
        val _columnIndexOfFront: Int = getColumnIndexOrThrow(_stmt, "front")
        val _columnIndexOfBack: Int = getColumnIndexOrThrow(_stmt, "back")
        val _columnIndexOfSourcePage: Int = getColumnIndexOrThrow(_stmt, "sourcePage")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _columnIndexOfSourceQuote: Int = getColumnIndexOrThrow(_stmt, "sourceQuote")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "easeFactor")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: StudyCardEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCourseId: String
          _tmpCourseId = _stmt.getText(_columnIndexOfCourseId)
          val _tmpFront: String
          _tmpFront = _stmt.getText(_columnIndexOfFront)
          val _tmpBack: String
          _tmpBack = _stmt.getText(_columnIndexOfBack)
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpSourceQuote: String
          _tmpSourceQuote = _stmt.getText(_columnIndexOfSourceQuote)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpLastReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getLong(_columnIndexOfLastReviewedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = StudyCardEntity(_tmpId,_tmpCourseId,_tmpFront,_tmpBack,_tmpSourcePage,_tmpSourceLabel,_tmpSourceQuote,_tmpDueAt,_tmpIntervalDays,_tmpEaseFactor,_tmpRepetitions,_tmpLapses,_tmpLastReviewedAt,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Question counterpart of getOwnedCard. It returns the question only if its course is owned by
   * one of the hashes, and null otherwise.
   */
  public override suspend fun getOwnedQuestion(questionId: String, accountHashes: Collection<String>):
      StudyQuestionEntity? {
    val _sql: String = buildString {
      append("\n")
      append("        SELECT question.* FROM study_questions AS question\n")
      append("        INNER JOIN study_courses AS course ON course.id = question.courseId\n")
      append("        WHERE question.id = ? AND course.accountHash IN (")
      val _inputSize: Int = accountHashes.size
      appendPlaceholders(this, _inputSize)
      append(")")
      append("\n")
      append("        LIMIT 1")
      append("\n")
      append("        ")
    }
    // Read-only and outside a transaction, like getOwnedCard.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, questionId)
        _argIndex = 2
        for (_item: String in accountHashes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCourseId: Int = getColumnIndexOrThrow(_stmt, "courseId")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectOptionIndex: Int = getColumnIndexOrThrow(_stmt, "correctOptionIndex")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfSourcePage: Int = getColumnIndexOrThrow(_stmt, "sourcePage")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _columnIndexOfSourceQuote: Int = getColumnIndexOrThrow(_stmt, "sourceQuote")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCorrectAnswers: Int = getColumnIndexOrThrow(_stmt, "correctAnswers")
        val _columnIndexOfLastSelectedIndex: Int = getColumnIndexOrThrow(_stmt, "lastSelectedIndex")
        val _columnIndexOfLastAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "lastAnsweredAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: StudyQuestionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCourseId: String
          _tmpCourseId = _stmt.getText(_columnIndexOfCourseId)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectOptionIndex: Int
          _tmpCorrectOptionIndex = _stmt.getLong(_columnIndexOfCorrectOptionIndex).toInt()
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpSourcePage: Int?
          if (_stmt.isNull(_columnIndexOfSourcePage)) {
            _tmpSourcePage = null
          } else {
            _tmpSourcePage = _stmt.getLong(_columnIndexOfSourcePage).toInt()
          }
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpSourceQuote: String
          _tmpSourceQuote = _stmt.getText(_columnIndexOfSourceQuote)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpLastSelectedIndex: Int?
          if (_stmt.isNull(_columnIndexOfLastSelectedIndex)) {
            _tmpLastSelectedIndex = null
          } else {
            _tmpLastSelectedIndex = _stmt.getLong(_columnIndexOfLastSelectedIndex).toInt()
          }
          val _tmpLastAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAnsweredAt)) {
            _tmpLastAnsweredAt = null
          } else {
            _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = StudyQuestionEntity(_tmpId,_tmpCourseId,_tmpPrompt,_tmpOptionsJson,_tmpCorrectOptionIndex,_tmpExplanation,_tmpSourcePage,_tmpSourceLabel,_tmpSourceQuote,_tmpAttempts,_tmpCorrectAnswers,_tmpLastSelectedIndex,_tmpLastAnsweredAt,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Filters courseIds down to those stored under one of the given hashes. A matching course
   * appears once even if its id is passed twice. The result order is not defined, because the
   * query has no ORDER BY.
   */
  public override suspend fun findOwnedCourseIds(courseIds: Collection<String>,
      accountHashes: Collection<String>): List<String> {
    val _sql: String = buildString {
      append("SELECT id FROM study_courses WHERE id IN (")
      val _inputSize: Int = courseIds.size
      appendPlaceholders(this, _inputSize)
      append(") AND accountHash IN (")
      val _inputSize_1: Int = accountHashes.size
      appendPlaceholders(this, _inputSize_1)
      append(")")
    }
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in courseIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The hashes continue right after the course ids. With 2 ids and 3 hashes, the ids bind to
        // parameters 1 and 2 and the hashes to 3 through 5.
        _argIndex = 1 + courseIds.size
        for (_item_1: String in accountHashes) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item_2: String
          // Column 0 is the only selected column, id.
          _item_2 = _stmt.getText(0)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets updatedAt on the course with this id, without any account check. It returns the
   * changed-row count, which is 0 when no course has that id. Because the observe methods sort by
   * updatedAt, touching a course moves it within that order.
   */
  public override suspend fun touchCourse(courseId: String, updatedAt: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE study_courses SET updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, courseId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // Read on the same connection right after the UPDATE, so the count reports the rows that
    // statement changed.
    getTotalChangedRows(_connection)
  }

  /**
   * Deletes the course only when both its id and its owner match, and returns the number of rows
   * deleted. A result of 0 means the course was absent or stored under another hash.
   */
  public override suspend fun deleteOwnedCourse(courseId: String, accountHashes: Collection<String>):
      Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM study_courses WHERE id = ? AND accountHash IN (")
      val _inputSize: Int = accountHashes.size
      appendPlaceholders(this, _inputSize)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, courseId)
      _argIndex = 2
      for (_item: String in accountHashes) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
    // Reports the DELETE just run on this connection. The count covers only rows removed by that
    // statement.
    getTotalChangedRows(_connection)
  }

  /**
   * Removes every course row for all accounts in one statement inside a write transaction, and
   * returns nothing.
   */
  public override suspend fun clearCourses(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM study_courses"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every column maps directly to text, integer or real, so no type
   * converters are required.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
