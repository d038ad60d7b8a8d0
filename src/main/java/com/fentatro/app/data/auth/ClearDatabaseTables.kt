/*
 * Wipes the rows of every table in the app database in one call.
 */
package com.fentatro.app.data.auth

internal fun LocalAccountDataCleaner.clearDatabaseTables() {
    database.clearAllTables()
}
