/*
 * Empties the named private SharedPreferences file and fails loudly if the write does not succeed.
 */
package com.fentatro.app.data.auth

import android.content.Context

internal suspend fun LocalAccountDataCleaner.clearAccountPreferences(name: String) {
    val preferencesCleared = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .commit()
    check(preferencesCleared) { "Unable to clear account preferences" }
}
