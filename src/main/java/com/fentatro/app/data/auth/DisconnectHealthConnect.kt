/*
 * Suspends while the Health Connect service disconnects, as one account cleanup step.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.disconnectHealthConnect() {
    healthConnectService.disconnect()
}
