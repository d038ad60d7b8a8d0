package com.fentatro.app.data.auth

private suspend fun LocalAccountDataCleaner.disconnectHealthConnect() {
    // Suspends until the Health Connect service finishes its disconnect call.
    healthConnectService.disconnect()
}
