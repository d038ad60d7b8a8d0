/*
 * Caller passes the clock value to both methods; AppModule binds a stamp-store-backed
 * implementation.
 */
package com.fentatro.app.domain.brief

interface BriefSnapshotRateLimiter {
    fun shouldUpload(nowMillis: Long): Boolean
    fun markUploaded(nowMillis: Long)
}
