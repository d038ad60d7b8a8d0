package com.fentatro.app.domain.brief

/**
 * Domain contract for collecting brief snapshot inputs. The domain layer only sees the resulting
 * [BriefSnapshotParts] object.
 */
interface BriefSnapshotSource {
    /**
     * Suspends while gathering the Gmail, calendar and health inputs into one object.
     */
    suspend fun collect(): BriefSnapshotParts
}
