package com.fentatro.app.data.auth

/**
 * Non-suspending wrapper that delegates to retirePendingLocalChatDocuments on this cleaner.
 */
internal fun LocalAccountDataCleaner.retirePendingLocalDocuments() {
    retirePendingLocalChatDocuments()
}
