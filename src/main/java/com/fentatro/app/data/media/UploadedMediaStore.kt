package com.fentatro.app.data.media

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Images the user sent in chats, kept on the device so the gallery can show them before and
 * beside the server's copy. Records are stored as JSON in their own preference file.
 */
@Singleton
class UploadedMediaStore @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson,
) {
    private val preferences = context.getSharedPreferences("fentatro_uploaded_media", Context.MODE_PRIVATE)

    @Synchronized
    fun records(): List<UploadedMediaRecord> {
        val raw = preferences.getString(RECORDS_KEY, null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<UploadedMediaRecord>>(raw, object : TypeToken<List<UploadedMediaRecord>>() {}.type)
        }.getOrNull().orEmpty().filterNotNull()
    }

    /**
     * Remembers the images of one sent message. [urls] are the addresses sent to the server; the
     * first image is shown from [imageUri] when the local copy is known.
     */
    @Synchronized
    fun rememberImages(
        messageId: String,
        sessionId: String?,
        prompt: String?,
        createdAt: Long,
        urls: List<String>,
        imageUri: String?,
    ) {
        if (urls.isEmpty()) return
        val added = urls.mapIndexed { index, transportUrl ->
            UploadedMediaRecord(
                url = (if (index == 0) imageUri?.takeIf(String::isNotBlank) else null) ?: transportUrl,
                caption = prompt?.trim()?.takeIf(String::isNotEmpty),
                createdAt = createdAt,
                sessionId = sessionId,
                messageId = messageId,
                index = index,
                groupSize = urls.size,
                transportUrl = transportUrl,
            )
        }
        write(records().filterNot { it.messageId == messageId } + added)
    }

    /** Moves the records of a local session to the id the server gave it. */
    @Synchronized
    fun relinkSession(localSessionId: String, serverSessionId: String) {
        val current = records()
        val next = current.withRelinkedUploadedMediaSession(localSessionId, serverSessionId)
        if (next != current) write(next)
    }

    /** Keeps the records of a deleted session, no longer tied to it. */
    @Synchronized
    fun detachSession(sessionId: String) {
        val current = records()
        val next = current.withDetachedUploadedMediaSession(sessionId)
        if (next != current) write(next)
    }

    private fun write(records: List<UploadedMediaRecord>) {
        preferences.edit().putString(RECORDS_KEY, gson.toJson(records)).apply()
    }

    private companion object {
        const val RECORDS_KEY = "records"
    }
}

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
