/*
 * Guards DataStore preference reads. A corrupt file is replaced with empty preferences, and I/O
 * read errors on a preferences flow are retried instead of ending it. Errors other than
 * IOException are not retried.
 */
package com.fentatro.app.data.prefs

import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen

internal fun emptyPreferencesCorruptionHandler(): ReplaceFileCorruptionHandler<Preferences> =
    ReplaceFileCorruptionHandler { _: CorruptionException -> emptyPreferences() }

/**
 * On I/O read failures emits empty preferences, logs the first failure and
 * retries with a capped exponential backoff, keeping the flow alive.
 */
internal fun Flow<Preferences>.recoverPreferencesRead(
    storeName: String,
    retryBaseDelayMillis: Long = 250L,
): Flow<Preferences> =
    retryWhen { cause, attempt ->
        if (cause !is IOException) return@retryWhen false
        if (attempt == 0L) {
            // runCatching keeps a failing logger from stopping the recovery.
            runCatching {
                Log.e("PreferencesDataStore", "Unable to read $storeName; using safe defaults", cause)
            }
        }
        emit(emptyPreferences())
        val baseDelay = retryBaseDelayMillis.coerceIn(1L, 4_000L)
        // With the 250 ms default, attempts 0 to 3 wait 250, 500, 1000 and 2000 ms, and later
        // attempts are capped at 4000 ms.
        val backoffFactor = 1L shl attempt.coerceAtMost(4L).toInt()
        delay((baseDelay * backoffFactor).coerceAtMost(4_000L))
        true
    }
