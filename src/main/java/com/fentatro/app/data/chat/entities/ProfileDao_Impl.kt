/*
 * Stores and reads a user profile, integration suggestions and brief engagement records in a Room
 * database, using the tables user_profile, integration_suggestions and brief_engagement. The
 * constructor builds the insert and update adapters once, and each suspend write method runs one
 * of them in a write transaction through performSuspending. Reads come in two forms. The get
 * methods run a query once on a read-only connection. The observe methods return a Flow from
 * createFlow, which runs the query again whenever its named table changes. Every query prepares a
 * statement, finds column indices by name, turns rows into entities, and closes the statement in a
 * finally block.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ProfileDao against the given RoomDatabase. Every method gets its connection through
 * the __db field, and the adapters in the constructor hold the SQL and the parameter binding for
 * writes, so a change to an entity's fields must be made in each adapter and in each read mapping
 * of that entity.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "MISSING_DEPENDENCY_CLASS", "ObjectLiteralToLambda", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName")
public class ProfileDao_Impl(
  __db: RoomDatabase,
) : ProfileDao {
  /**
   * Every read, write and Flow in this class takes its connection from this database, so all of
   * them share its transactions and its table-change tracking.
   */
  private val __db: RoomDatabase

  /**
   * Used only by upsertProfile; it writes all eight user_profile columns, including an explicit
   * id.
   */
  private val __insertAdapterOfUserProfileEntity: EntityInsertAdapter<UserProfileEntity>

  /**
   * Used by upsertSuggestion; nullif in its SQL lets an id of 0 stand for no explicit id.
   */
  private val __insertAdapterOfIntegrationSuggestionEntity:
      EntityInsertAdapter<IntegrationSuggestionEntity>

  /**
   * Used by upsertEngagement; it follows the same nullif rule for id as the suggestion adapter.
   */
  private val __insertAdapterOfBriefEngagementEntity: EntityInsertAdapter<BriefEngagementEntity>

  /**
   * Used by updateSuggestion; it rewrites an existing row matched by id and never inserts one.
   */
  private val __updateAdapterOfIntegrationSuggestionEntity:
      EntityDeleteOrUpdateAdapter<IntegrationSuggestionEntity>

  /**
   * Used by updateEngagement; it matches on id like the suggestion update adapter.
   */
  private val __updateAdapterOfBriefEngagementEntity:
      EntityDeleteOrUpdateAdapter<BriefEngagementEntity>

  /**
   * Builds each adapter once. Their SQL text and parameter order must match the entity fields and
   * the table columns.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE drops any row that breaks a uniqueness constraint before it inserts this
    // one. The id is bound as is, with no nullif. getProfile and observeProfile read only the row
    // with id 1, so a profile written with any other id is stored but never read back.
    this.__insertAdapterOfUserProfileEntity = object : EntityInsertAdapter<UserProfileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_profile` (`id`,`name`,`city`,`interests`,`morningBriefEnabled`,`morningBriefTime`,`eveningBriefEnabled`,`eveningBriefTime`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.city)
        statement.bindText(4, entity.interests)
        // Booleans are stored as integers, true as 1 and false as 0. The readers turn them back
        // with != 0, so a stored 2 would also read as true.
        val _tmp: Int = if (entity.morningBriefEnabled) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.morningBriefTime)
        val _tmp_1: Int = if (entity.eveningBriefEnabled) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindText(8, entity.eveningBriefTime)
      }
    }
    // nullif(?, 0) turns a bound id of 0 into NULL, so an entity with id 0 is inserted without an
    // explicit id. A nonzero id names its row, and REPLACE overwrites any conflicting row.
    this.__insertAdapterOfIntegrationSuggestionEntity = object :
        EntityInsertAdapter<IntegrationSuggestionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `integration_suggestions` (`id`,`integrationKey`,`status`,`suggestedAt`,`decidedAt`,`declineCount`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IntegrationSuggestionEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.integrationKey)
        statement.bindText(3, entity.status)
        statement.bindText(4, entity.suggestedAt)
        // decidedAt is nullable and is bound as SQL NULL when absent. The readers check isNull
        // before calling getText, so the null survives the round trip.
        val _tmpDecidedAt: String? = entity.decidedAt
        if (_tmpDecidedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDecidedAt)
        }
        // The Int is widened to Long for binding, and the readers narrow it back with toInt.
        statement.bindLong(6, entity.declineCount.toLong())
      }
    }
    // Same pattern as the suggestion insert: an id of 0 becomes NULL through nullif, and a
    // conflicting row is replaced.
    this.__insertAdapterOfBriefEngagementEntity = object :
        EntityInsertAdapter<BriefEngagementEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `brief_engagement` (`id`,`blockType`,`shownCount`,`readCount`,`skipCount`,`lastShownAt`,`priorityOverride`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BriefEngagementEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.blockType)
        statement.bindLong(3, entity.shownCount.toLong())
        statement.bindLong(4, entity.readCount.toLong())
        statement.bindLong(5, entity.skipCount.toLong())
        // lastShownAt is nullable, so it is bound as NULL or as text.
        val _tmpLastShownAt: String? = entity.lastShownAt
        if (_tmpLastShownAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastShownAt)
        }
        // priorityOverride is a nullable Int. Null is bound as SQL NULL rather than 0, so "no
        // override" stays distinct from an override of 0.
        val _tmpPriorityOverride: Int? = entity.priorityOverride
        if (_tmpPriorityOverride == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpPriorityOverride.toLong())
        }
      }
    }
    // UPDATE OR ABORT aborts the statement on a constraint violation. The SET list also writes id,
    // and the WHERE clause matches the same id value, so the key does not change. If no row has
    // that id, nothing is updated.
    this.__updateAdapterOfIntegrationSuggestionEntity = object :
        EntityDeleteOrUpdateAdapter<IntegrationSuggestionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `integration_suggestions` SET `id` = ?,`integrationKey` = ?,`status` = ?,`suggestedAt` = ?,`decidedAt` = ?,`declineCount` = ? WHERE `id` = ?"

      // Binds the six SET parameters in column order, then binds id again as parameter 7 for the
      // WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: IntegrationSuggestionEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.integrationKey)
        statement.bindText(3, entity.status)
        statement.bindText(4, entity.suggestedAt)
        val _tmpDecidedAt: String? = entity.decidedAt
        if (_tmpDecidedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDecidedAt)
        }
        statement.bindLong(6, entity.declineCount.toLong())
        // Parameter 7 is the WHERE id. For an entity with id 7, both parameter 1 and parameter 7
        // get 7, so only row 7 is rewritten and it keeps id 7.
        statement.bindLong(7, entity.id.toLong())
      }
    }
    // Same shape as the suggestion update, with seven SET columns followed by the WHERE id.
    this.__updateAdapterOfBriefEngagementEntity = object :
        EntityDeleteOrUpdateAdapter<BriefEngagementEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `brief_engagement` SET `id` = ?,`blockType` = ?,`shownCount` = ?,`readCount` = ?,`skipCount` = ?,`lastShownAt` = ?,`priorityOverride` = ? WHERE `id` = ?"

      // Nullable fields are bound as NULL or as a value, the same way as in the insert adapter.
      protected override fun bind(statement: SQLiteStatement, entity: BriefEngagementEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.blockType)
        statement.bindLong(3, entity.shownCount.toLong())
        statement.bindLong(4, entity.readCount.toLong())
        statement.bindLong(5, entity.skipCount.toLong())
        val _tmpLastShownAt: String? = entity.lastShownAt
        if (_tmpLastShownAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastShownAt)
        }
        val _tmpPriorityOverride: Int? = entity.priorityOverride
        if (_tmpPriorityOverride == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpPriorityOverride.toLong())
        }
        // Parameter 8 is the WHERE id, a copy of parameter 1. For example, id 3 binds 3 in both
        // places, so only row 3 changes.
        statement.bindLong(8, entity.id.toLong())
      }
    }
  }

  /**
   * Runs the insert in a write transaction, because the second argument (false) means not
   * read-only and the third (true) means in a transaction. Any observeProfile Flow runs its query
   * again after the commit.
   */
  public override suspend fun upsertProfile(profile: UserProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserProfileEntity.insert(_connection, profile)
  }

  /**
   * Returns the rowid that insertAndReturnId reports for the inserted row. For an entity with id 0
   * this is the new key chosen by SQLite, which the caller needs before it can later call
   * updateSuggestion on that row.
   */
  public override suspend fun upsertSuggestion(suggestion: IntegrationSuggestionEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIntegrationSuggestionEntity.insertAndReturnId(_connection, suggestion)
  }

  /**
   * Same as upsertSuggestion, but for brief_engagement. The returned Long is the rowid of the row
   * that was written.
   */
  public override suspend fun upsertEngagement(engagement: BriefEngagementEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBriefEngagementEntity.insertAndReturnId(_connection, engagement)
  }

  /**
   * The affected-row count from handle is thrown away, so an update that matches no row finishes
   * silently and does not insert anything.
   */
  public override suspend fun updateSuggestion(suggestion: IntegrationSuggestionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfIntegrationSuggestionEntity.handle(_connection, suggestion)
  }

  /**
   * Like updateSuggestion, this is a no-op when no engagement row has the entity's id.
   */
  public override suspend fun updateEngagement(engagement: BriefEngagementEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBriefEngagementEntity.handle(_connection, engagement)
  }

  /**
   * Emits the profile with id 1, or null when that row does not exist. createFlow watches
   * user_profile and runs the query again after each change to that table, including writes made
   * by upsertProfile.
   */
  public override fun observeProfile(): Flow<UserProfileEntity?> {
    val _sql: String = "SELECT * FROM user_profile WHERE id = 1"
    return createFlow(__db, false, arrayOf("user_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name, so the order of columns in SELECT * does not
        // matter, but a column that is missing throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfMorningBriefEnabled: Int = getColumnIndexOrThrow(_stmt,
            "morningBriefEnabled")
        val _columnIndexOfMorningBriefTime: Int = getColumnIndexOrThrow(_stmt, "morningBriefTime")
        val _columnIndexOfEveningBriefEnabled: Int = getColumnIndexOrThrow(_stmt,
            "eveningBriefEnabled")
        val _columnIndexOfEveningBriefTime: Int = getColumnIndexOrThrow(_stmt, "eveningBriefTime")
        // The result is null when step returns false, which means the table has no row with id 1.
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The INTEGER column is read as Long and narrowed with toInt. A value outside the Int
          // range would wrap rather than fail.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpMorningBriefEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMorningBriefEnabled).toInt()
          // Any nonzero stored value reads as true, and only 0 reads as false.
          _tmpMorningBriefEnabled = _tmp != 0
          val _tmpMorningBriefTime: String
          _tmpMorningBriefTime = _stmt.getText(_columnIndexOfMorningBriefTime)
          val _tmpEveningBriefEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEveningBriefEnabled).toInt()
          _tmpEveningBriefEnabled = _tmp_1 != 0
          val _tmpEveningBriefTime: String
          _tmpEveningBriefTime = _stmt.getText(_columnIndexOfEveningBriefTime)
          _result = UserProfileEntity(_tmpId, _tmpName, _tmpCity, _tmpInterests, _tmpMorningBriefEnabled,
              _tmpMorningBriefTime, _tmpEveningBriefEnabled, _tmpEveningBriefTime)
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
   * A one-time read of the same id 1 row, done on a read-only connection outside a transaction.
   * Its row mapping repeats the one in observeProfile, so any change to a column must be made in
   * both.
   */
  public override suspend fun getProfile(): UserProfileEntity? {
    val _sql: String = "SELECT * FROM user_profile WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfMorningBriefEnabled: Int = getColumnIndexOrThrow(_stmt,
            "morningBriefEnabled")
        val _columnIndexOfMorningBriefTime: Int = getColumnIndexOrThrow(_stmt, "morningBriefTime")
        val _columnIndexOfEveningBriefEnabled: Int = getColumnIndexOrThrow(_stmt,
            "eveningBriefEnabled")
        val _columnIndexOfEveningBriefTime: Int = getColumnIndexOrThrow(_stmt, "eveningBriefTime")
        // A null result means no profile row with id 1 exists yet.
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpMorningBriefEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMorningBriefEnabled).toInt()
          _tmpMorningBriefEnabled = _tmp != 0
          val _tmpMorningBriefTime: String
          _tmpMorningBriefTime = _stmt.getText(_columnIndexOfMorningBriefTime)
          val _tmpEveningBriefEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEveningBriefEnabled).toInt()
          _tmpEveningBriefEnabled = _tmp_1 != 0
          val _tmpEveningBriefTime: String
          _tmpEveningBriefTime = _stmt.getText(_columnIndexOfEveningBriefTime)
          _result = UserProfileEntity(_tmpId, _tmpName, _tmpCity, _tmpInterests, _tmpMorningBriefEnabled,
              _tmpMorningBriefTime, _tmpEveningBriefEnabled, _tmpEveningBriefTime)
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
   * Lists all suggestions with the highest id first, so rows with generated keys appear newest
   * first. It emits an empty list when the table is empty and runs again whenever
   * integration_suggestions changes.
   */
  public override fun observeSuggestions(): Flow<List<IntegrationSuggestionEntity>> {
    val _sql: String = "SELECT * FROM integration_suggestions ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("integration_suggestions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIntegrationKey: Int = getColumnIndexOrThrow(_stmt, "integrationKey")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSuggestedAt: Int = getColumnIndexOrThrow(_stmt, "suggestedAt")
        val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
        val _columnIndexOfDeclineCount: Int = getColumnIndexOrThrow(_stmt, "declineCount")
        // A new list is built on each run of the query, so every emission is a separate list.
        val _result: MutableList<IntegrationSuggestionEntity> = mutableListOf()
        // Each call to step moves to the next row, and the loop ends when step returns false after
        // the last row.
        while (_stmt.step()) {
          val _item: IntegrationSuggestionEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIntegrationKey: String
          _tmpIntegrationKey = _stmt.getText(_columnIndexOfIntegrationKey)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSuggestedAt: String
          _tmpSuggestedAt = _stmt.getText(_columnIndexOfSuggestedAt)
          val _tmpDecidedAt: String?
          if (_stmt.isNull(_columnIndexOfDecidedAt)) {
            _tmpDecidedAt = null
          } else {
            _tmpDecidedAt = _stmt.getText(_columnIndexOfDecidedAt)
          }
          val _tmpDeclineCount: Int
          _tmpDeclineCount = _stmt.getLong(_columnIndexOfDeclineCount).toInt()
          _item = IntegrationSuggestionEntity(_tmpId, _tmpIntegrationKey, _tmpStatus, _tmpSuggestedAt,
              _tmpDecidedAt, _tmpDeclineCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a suggestion by integrationKey. LIMIT 1 has no ORDER BY, so if several rows share the
   * key, the query does not fix which one is returned. It returns null when the key is not found.
   */
  public override suspend fun getSuggestion(key: String): IntegrationSuggestionEntity? {
    val _sql: String = "SELECT * FROM integration_suggestions WHERE integrationKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1, and this query has only the one parameter, for the
        // key.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIntegrationKey: Int = getColumnIndexOrThrow(_stmt, "integrationKey")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSuggestedAt: Int = getColumnIndexOrThrow(_stmt, "suggestedAt")
        val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
        val _columnIndexOfDeclineCount: Int = getColumnIndexOrThrow(_stmt, "declineCount")
        // A null result means no row has this key.
        val _result: IntegrationSuggestionEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIntegrationKey: String
          _tmpIntegrationKey = _stmt.getText(_columnIndexOfIntegrationKey)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSuggestedAt: String
          _tmpSuggestedAt = _stmt.getText(_columnIndexOfSuggestedAt)
          val _tmpDecidedAt: String?
          if (_stmt.isNull(_columnIndexOfDecidedAt)) {
            _tmpDecidedAt = null
          } else {
            _tmpDecidedAt = _stmt.getText(_columnIndexOfDecidedAt)
          }
          val _tmpDeclineCount: Int
          _tmpDeclineCount = _stmt.getLong(_columnIndexOfDeclineCount).toInt()
          _result = IntegrationSuggestionEntity(_tmpId, _tmpIntegrationKey, _tmpStatus, _tmpSuggestedAt,
              _tmpDecidedAt, _tmpDeclineCount)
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
   * Returns every brief_engagement row in no defined order, because the query has no ORDER BY. It
   * emits an empty list for an empty table and runs again after each change to brief_engagement.
   */
  public override fun observeEngagement(): Flow<List<BriefEngagementEntity>> {
    val _sql: String = "SELECT * FROM brief_engagement"
    return createFlow(__db, false, arrayOf("brief_engagement")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBlockType: Int = getColumnIndexOrThrow(_stmt, "blockType")
        val _columnIndexOfShownCount: Int = getColumnIndexOrThrow(_stmt, "shownCount")
        val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
        val _columnIndexOfSkipCount: Int = getColumnIndexOrThrow(_stmt, "skipCount")
        val _columnIndexOfLastShownAt: Int = getColumnIndexOrThrow(_stmt, "lastShownAt")
        val _columnIndexOfPriorityOverride: Int = getColumnIndexOrThrow(_stmt, "priorityOverride")
        val _result: MutableList<BriefEngagementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BriefEngagementEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpBlockType: String
          _tmpBlockType = _stmt.getText(_columnIndexOfBlockType)
          val _tmpShownCount: Int
          _tmpShownCount = _stmt.getLong(_columnIndexOfShownCount).toInt()
          val _tmpReadCount: Int
          _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
          val _tmpSkipCount: Int
          _tmpSkipCount = _stmt.getLong(_columnIndexOfSkipCount).toInt()
          // lastShownAt and priorityOverride are the only nullable columns here, so each is
          // checked with isNull first. Reading a NULL priorityOverride with getLong would give 0
          // instead of null.
          val _tmpLastShownAt: String?
          if (_stmt.isNull(_columnIndexOfLastShownAt)) {
            _tmpLastShownAt = null
          } else {
            _tmpLastShownAt = _stmt.getText(_columnIndexOfLastShownAt)
          }
          val _tmpPriorityOverride: Int?
          if (_stmt.isNull(_columnIndexOfPriorityOverride)) {
            _tmpPriorityOverride = null
          } else {
            _tmpPriorityOverride = _stmt.getLong(_columnIndexOfPriorityOverride).toInt()
          }
          _item = BriefEngagementEntity(_tmpId, _tmpBlockType, _tmpShownCount, _tmpReadCount,
              _tmpSkipCount, _tmpLastShownAt, _tmpPriorityOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up an engagement row by blockType. As with getSuggestion, LIMIT 1 without ORDER BY
   * leaves the choice open when blockType is duplicated, and null is returned when nothing
   * matches.
   */
  public override suspend fun getEngagement(blockType: String): BriefEngagementEntity? {
    val _sql: String = "SELECT * FROM brief_engagement WHERE blockType = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, blockType)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBlockType: Int = getColumnIndexOrThrow(_stmt, "blockType")
        val _columnIndexOfShownCount: Int = getColumnIndexOrThrow(_stmt, "shownCount")
        val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
        val _columnIndexOfSkipCount: Int = getColumnIndexOrThrow(_stmt, "skipCount")
        val _columnIndexOfLastShownAt: Int = getColumnIndexOrThrow(_stmt, "lastShownAt")
        val _columnIndexOfPriorityOverride: Int = getColumnIndexOrThrow(_stmt, "priorityOverride")
        val _result: BriefEngagementEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpBlockType: String
          _tmpBlockType = _stmt.getText(_columnIndexOfBlockType)
          val _tmpShownCount: Int
          _tmpShownCount = _stmt.getLong(_columnIndexOfShownCount).toInt()
          val _tmpReadCount: Int
          _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
          val _tmpSkipCount: Int
          _tmpSkipCount = _stmt.getLong(_columnIndexOfSkipCount).toInt()
          val _tmpLastShownAt: String?
          if (_stmt.isNull(_columnIndexOfLastShownAt)) {
            _tmpLastShownAt = null
          } else {
            _tmpLastShownAt = _stmt.getText(_columnIndexOfLastShownAt)
          }
          val _tmpPriorityOverride: Int?
          if (_stmt.isNull(_columnIndexOfPriorityOverride)) {
            _tmpPriorityOverride = null
          } else {
            _tmpPriorityOverride = _stmt.getLong(_columnIndexOfPriorityOverride).toInt()
          }
          _result = BriefEngagementEntity(_tmpId, _tmpBlockType, _tmpShownCount, _tmpReadCount,
              _tmpSkipCount, _tmpLastShownAt, _tmpPriorityOverride)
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
   * Deletes every suggestion row with this integrationKey, in a write transaction. A key with no
   * rows deletes nothing and raises no error, and the number of deleted rows is not reported.
   */
  public override suspend fun deleteSuggestion(key: String): Unit {
    val _sql: String = "DELETE FROM integration_suggestions WHERE integrationKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // A single step runs the DELETE. Its Boolean result is ignored, because a DELETE returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the Room type converters this class depends on. The list is empty because every column
   * maps directly to Int, Long, String or Boolean values.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
