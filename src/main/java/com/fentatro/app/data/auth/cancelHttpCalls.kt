package com.fentatro.app.data.auth

internal fun LocalAccountDataCleaner.cancelHttpCalls() {
    // cancelAll hits queued and running calls; later calls are unaffected.
    apiOkHttp.dispatcher.cancelAll()
    // get() resolves the image client before cancelling its calls.
    imageOkHttp.get().dispatcher.cancelAll()
}
