/*
 * Allows a brief snapshot upload at most once every five minutes, based on the time kept in the
 * store; callers record each finished upload with markUploaded.
 */
package com.fentatro.app.domain.brief

import java.time.Duration

class FiveMinuteBriefSnapshotRateLimiter(
    private val store: BriefSnapshotUploadStampStore,
) : BriefSnapshotRateLimiter {

    override fun shouldUpload(nowMillis: Long): Boolean {
        val last = store.lastUploadMillis()
        // A stamp of zero or less means no upload yet; with last 1000 and now 301000, the gap is
        // exactly 300000 ms, so the upload is allowed.
        return last <= 0L || nowMillis - last >= MIN_INTERVAL_MS
    }

    override fun markUploaded(nowMillis: Long) {
        store.saveLastUploadMillis(nowMillis)
    }

    companion object {
        val MIN_INTERVAL_MS: Long = Duration.ofMinutes(5).toMillis()
    }
}
