/*
 * Keeps the last snapshot upload time as a long in private app preferences, which is what the rate
 * limiter reads and writes.
 */
package com.fentatro.app.domain.brief

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class SharedPreferencesBriefSnapshotUploadStampStore @Inject constructor(
    @ApplicationContext context: Context,
) : BriefSnapshotUploadStampStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("brief_snapshot", Context.MODE_PRIVATE)

    /**
     * Returns 0 when nothing has been saved, which the limiter treats as never uploaded.
     */
    override fun lastUploadMillis(): Long = prefs.getLong(KEY_LAST_UPLOAD_MS, 0L)

    override fun saveLastUploadMillis(value: Long) {
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next read sees it.
        prefs.edit().putLong(KEY_LAST_UPLOAD_MS, value).apply()
    }

    companion object {
        private const val KEY_LAST_UPLOAD_MS = "last_upload_ms"
    }
}
