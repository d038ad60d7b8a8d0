/*
 * Stores the last brief snapshot upload time; AppModule's rate limiter reads it.
 */
package com.fentatro.app.domain.brief

interface BriefSnapshotUploadStampStore {
    fun lastUploadMillis(): Long
    fun saveLastUploadMillis(value: Long)
}
