package com.fentatro.app.data.media

internal fun List<UploadedMediaRecord>.withDetachedUploadedMediaSession(sessionId: String): List<UploadedMediaRecord> {
    val normalizedSessionId = sessionId.trim()
    // A blank id would otherwise match, and change, records whose stored session id is blank.
    if (normalizedSessionId.isEmpty()) return this
    return map { record ->
        if (record.sessionId?.trim() == normalizedSessionId) {
            record.copy(sessionId = null)
        } else {
            record
        }
    }
}

internal fun List<UploadedMediaRecord>.withRelinkedUploadedMediaSession(
    localSessionId: String,
    serverSessionId: String,
): List<UploadedMediaRecord> {
    val normalizedLocalSessionId = localSessionId.trim()
    val normalizedServerSessionId = serverSessionId.trim()
    if (normalizedLocalSessionId.isEmpty() || normalizedServerSessionId.isEmpty()) return this
    if (normalizedLocalSessionId == normalizedServerSessionId) return this
    return map { record ->
        if (record.sessionId?.trim() == normalizedLocalSessionId) {
            /**
             * The trimmed server id is stored; unmatched records keep their original id.
             */
            record.copy(sessionId = normalizedServerSessionId)
        } else {
            record
        }
    }
}
