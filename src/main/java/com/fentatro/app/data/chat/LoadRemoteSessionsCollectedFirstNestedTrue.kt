package com.fentatro.app.data.chat

/**
 * Suspend function that always returns true and does nothing else.
 */
private suspend fun loadRemoteSessionsCollectedFirstNestedTrue(): Boolean {
    return true
}
