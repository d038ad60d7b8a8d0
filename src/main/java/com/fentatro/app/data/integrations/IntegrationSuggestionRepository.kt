/*
 * Keeps per-integration suggestion state for the account and exposes it merged with
 * INTEGRATION_CATALOG. observeSnapshots turns each stored-row emission into one snapshot per
 * catalog entry, while setStatus and seedFromInterests write rows only inside
 * accountDataMutationGate.mutate. Both writers pass a session snapshot taken from tokenStore.
 * Seeding only inserts rows for keys that have none yet, so it never overwrites a status already
 * set through setStatus.
 */
package com.fentatro.app.data.integrations

import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.IntegrationSuggestionEntity
import com.fentatro.app.data.chat.entities.ProfileDao
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class IntegrationSuggestionRepository @Inject constructor(
    private val dao: ProfileDao,
    private val tokenStore: TokenStore,
    private val accountDataMutationGate: AccountDataMutationGate,
) {
    /**
     * Output follows catalog order and length; stored rows whose key is not in the catalog are
     * dropped, and if two rows share a key, associateBy keeps the last.
     */
    fun observeSnapshots(): Flow<List<IntegrationSnapshot>> =
        dao.observeSuggestions().map { rows ->
            val byKey = rows.associateBy { it.integrationKey }
            INTEGRATION_CATALOG.map { def ->
                IntegrationSnapshot(def, byKey[def.key]?.status ?: IntegrationStatus.PENDING)
            }
        }

    suspend fun setStatus(key: String, status: String) {
        val session = tokenStore.currentSession()
        // Instant.toString gives an ISO-8601 UTC string, taken once so suggestedAt and decidedAt
        // match on a new row.
        val now = Instant.now().toString()
        accountDataMutationGate.mutate(session) {
            val current = dao.getSuggestion(key)
            // A first-time decline starts declineCount at 1. decidedAt stays null only while the
            // status is "pending".
            if (current == null) {
                dao.upsertSuggestion(
                    IntegrationSuggestionEntity(
                        integrationKey = key,
                        status = status,
                        suggestedAt = now,
                        decidedAt = if (status != IntegrationStatus.PENDING) now else null,
                        declineCount = if (status == IntegrationStatus.DECLINED) 1 else 0,
                    ),
                )
            } else {
                // Only a "declined" call adds to the count; any other status, "pending" included,
                // keeps the stored count but still sets decidedAt to now below.
                val nextDecline =
                    if (status == IntegrationStatus.DECLINED) current.declineCount + 1 else current.declineCount
                // A third decline turns the status into "permanently_declined" instead of
                // "declined". For example, declineCount 2 plus one more decline gives 3, which
                // stores "permanently_declined". Other statuses keep the current count, and copy
                // keeps suggestedAt.
                dao.updateSuggestion(
                    current.copy(
                        status =
                            if (status == IntegrationStatus.DECLINED && nextDecline >= 3) IntegrationStatus.PERMANENTLY_DECLINED else status,
                        decidedAt = now,
                        declineCount = nextDecline,
                    ),
                )
            }
        }
    }

    /** Seeds pending suggestions for the integrations that match the given profile interests. */
    suspend fun seedFromInterests(interests: List<String>) {
        val session = tokenStore.currentSession()
        seedFromInterests(interests = interests, expectedSession = session)
    }

    /**
     * Lets a caller pass a session it captured earlier instead of reading tokenStore again at
     * write time.
     */
    internal suspend fun seedFromInterests(interests: List<String>, expectedSession: AuthSessionSnapshot) {
        accountDataMutationGate.mutate(expectedSession) {
            val now = Instant.now().toString()
            // Both "health" and "family" map to "calendar", and interests missing from this map
            // are ignored.
            val map = mapOf(
                "food" to "vkusvill",
                "travel" to "aviasales",
                "work" to "gmail",
                "health" to "calendar",
                "family" to "calendar",
            )
            // distinct stops duplicate inserts, e.g. ["health", "family", "food", "sport"] yields
            // ["calendar", "vkusvill"]; existing rows keep whatever status they hold.
            interests.mapNotNull { map[it] }.distinct().forEach { key ->
                if (dao.getSuggestion(key) == null) {
                    dao.upsertSuggestion(
                        IntegrationSuggestionEntity(
                            integrationKey = key,
                            status = IntegrationStatus.PENDING,
                            suggestedAt = now,
                            decidedAt = null,
                            declineCount = 0,
                        ),
                    )
                }
            }
        }
    }
}
