/*
 * Cancels queued and running calls on the three OkHttp dispatchers; imageOkHttp is reached through
 * get().
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.cancelNetworkCalls() {
    apiOkHttp.dispatcher.cancelAll()
    imageOkHttp.get().dispatcher.cancelAll()
    publicOkHttp.dispatcher.cancelAll()
}
