/*
 * Clears the contents of a named directory under filesDir, and check throws IllegalStateException
 * when clearDirectoryContents returns false.
 */
package com.fentatro.app.data.auth

import java.io.File

internal suspend fun LocalAccountDataCleaner.clearAccountFiles(name: String) {
    check(clearDirectoryContents(File(context.filesDir, name))) {
        "Unable to clear account files: $name"
    }
}
