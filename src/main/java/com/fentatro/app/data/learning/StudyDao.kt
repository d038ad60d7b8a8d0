/*
 * Room data access for study courses with their cards and questions, where most reads and deletes
 * only match courses whose account_hash is in the given set. Course graphs are exposed as Flows,
 * so observers receive fresh lists when the tables change. Inserts use REPLACE, and
 * insertCourseGraphIfAbsent first looks for an owned course among candidate ids, inserting only
 * when none is found. Card and question updates bump the parent course's updated_at in the same
 * transaction.
 */
package com.fentatro.app.data.learning

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StudyDao {
    /**
     * Most recently updated courses come first, and each course with its related rows is read
     * inside one transaction.
     */
    @Transaction
    @Query(
        "SELECT * FROM study_courses WHERE account_hash IN (:accountHashes) ORDER BY updated_at DESC",
    )
    fun observeCourseGraphs(accountHashes: Collection<String>): Flow<List<StudyCourseGraph>>

    @Transaction
    @Query(
        "SELECT * FROM study_courses WHERE id = :courseId AND account_hash IN (:accountHashes) LIMIT 1",
    )
    fun observeCourseGraph(courseId: String, accountHashes: Collection<String>): Flow<StudyCourseGraph?>

    /**
     * Ownership is checked through the parent course: a card matches only if its course_id belongs
     * to an allowed account hash, otherwise null is returned.
     */
    @Query("SELECT * FROM study_cards WHERE id = :cardId AND course_id IN (SELECT id FROM study_courses WHERE account_hash IN (:accountHashes)) LIMIT 1")
    suspend fun getOwnedCard(cardId: String, accountHashes: Collection<String>): StudyCardEntity?

    @Query("SELECT * FROM study_questions WHERE id = :questionId AND course_id IN (SELECT id FROM study_courses WHERE account_hash IN (:accountHashes)) LIMIT 1")
    suspend fun getOwnedQuestion(questionId: String, accountHashes: Collection<String>): StudyQuestionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCourse(course: StudyCourseEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCards(cards: List<StudyCardEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestions(questions: List<StudyQuestionEntity>)

    @Update
    suspend fun updateCard(card: StudyCardEntity): Int

    @Update
    suspend fun updateQuestion(question: StudyQuestionEntity): Int

    /**
     * The course is inserted before its children, and if any insert throws, the transaction rolls
     * back so no partial graph remains.
     */
    @Transaction
    suspend fun insertCourseGraph(
        course: StudyCourseEntity,
        cards: List<StudyCardEntity>,
        questions: List<StudyQuestionEntity>,
    ) {
        insertCourse(course)
        // Empty lists skip the insert call entirely.
        if (cards.isNotEmpty()) insertCards(cards)
        if (questions.isNotEmpty()) insertQuestions(questions)
    }

    @Transaction
    suspend fun insertCourseGraphIfAbsent(
        course: StudyCourseEntity,
        cards: List<StudyCardEntity>,
        questions: List<StudyQuestionEntity>,
        candidateIds: List<String>,
        accountHashes: Collection<String>,
    ): String {
        val existing = findOwnedCourseIds(candidateIds, accountHashes).toSet()
        // Example: candidates [a, b] with only b owned give existing {b}, so b is returned and
        // nothing is inserted; with none owned, course.id is inserted and returned.
        val resolved = preferredExistingStudyCourseId(candidateIds, existing)
        if (resolved != null) return resolved
        insertCourseGraph(course, cards, questions)
        return course.id
    }

    @Query("SELECT id FROM study_courses WHERE id IN (:courseIds) AND account_hash IN (:accountHashes)")
    suspend fun findOwnedCourseIds(courseIds: Collection<String>, accountHashes: Collection<String>): List<String>

    /**
     * Matches by id alone, with no account_hash filter, and returns the number of rows changed.
     */
    @Query("UPDATE study_courses SET updated_at = :updatedAt WHERE id = :courseId")
    suspend fun touchCourse(courseId: String, updatedAt: Long): Int

    @Transaction
    suspend fun updateCardAndTouch(card: StudyCardEntity, updatedAt: Long) {
        // Any count other than 1 throws IllegalStateException, rolling back the card update too,
        // so neither change is kept alone.
        check(updateCard(card) == 1) { "Card no longer exists" }
        check(touchCourse(card.courseId, updatedAt) == 1) { "Course no longer exists" }
    }

    @Transaction
    suspend fun updateQuestionAndTouch(question: StudyQuestionEntity, updatedAt: Long) {
        check(updateQuestion(question) == 1) { "Question no longer exists" }
        check(touchCourse(question.courseId, updatedAt) == 1) { "Course no longer exists" }
    }

    /**
     * Deletes every course, whatever its account hash.
     */
    @Query("DELETE FROM study_courses")
    suspend fun clearCourses()

    @Query("DELETE FROM study_courses WHERE id = :courseId AND account_hash IN (:accountHashes)")
    suspend fun deleteOwnedCourse(courseId: String, accountHashes: Collection<String>): Int
}

/**
 * Earlier candidates win because the list is scanned in order; an empty list or no match gives
 * null.
 */
fun preferredExistingStudyCourseId(
    candidateIds: List<String>,
    existingIds: Set<String>,
): String? = candidateIds.firstOrNull { it in existingIds }
