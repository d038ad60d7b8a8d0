/*
 * Clears a named entry under the app cache directory, and check throws IllegalStateException
 * naming the entry when clearCacheEntry returns false.
 */
package com.fentatro.app.data.auth

import java.io.File

internal suspend fun LocalAccountDataCleaner.clearAccountCacheEntry(name: String) {
    check(clearCacheEntry(File(context.cacheDir, name))) {
        "Unable to clear account cache entry: $name"
    }
}
