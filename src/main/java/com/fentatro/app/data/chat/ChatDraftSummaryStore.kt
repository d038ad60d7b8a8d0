/*
 * Keeps chat draft text in a private SharedPreferences file, each draft under a key starting with
 * the text prefix, with an optional last-updated time under a separate metadata key built from the
 * draft key. The editor extensions write or remove a draft together with its time,
 * decodeChatDraftSummaries turns the whole preference map into sorted summaries, and
 * ChatDraftSummaryStore turns that map into a flow that is re-read whenever a matching key
 * changes.
 */
package com.fentatro.app.data.chat

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

internal const val CHAT_DRAFT_PREFERENCES_NAME = "fentatro_chat_drafts"
internal const val CHAT_DRAFT_TEXT_PREFIX = "draft:"
/**
 * The hyphen after "draft" means these metadata keys never start with the text prefix, so decoding
 * never mistakes them for drafts.
 */
private const val CHAT_DRAFT_UPDATED_AT_PREFIX = "draft-meta:v1:updated-at-ms:"
private const val CHAT_DRAFT_SESSION_PREFIX = CHAT_DRAFT_TEXT_PREFIX + "session:"

internal fun chatDraftUpdatedAtStorageKey(draftStorageKey: String): String {
    return CHAT_DRAFT_UPDATED_AT_PREFIX + draftStorageKey
}

internal fun SharedPreferences.Editor.putChatDraft(
    storageKey: String,
    text: String,
    updatedAtMillis: Long? = System.currentTimeMillis(),
): SharedPreferences.Editor {
    // A null, zero or negative time removes any stored time instead of writing it, so the draft
    // reads back as undated.
    return putString(storageKey, text).also { editor ->
        if (updatedAtMillis == null || updatedAtMillis <= 0L) {
            editor.remove(chatDraftUpdatedAtStorageKey(storageKey))
        } else {
            editor.putLong(chatDraftUpdatedAtStorageKey(storageKey), updatedAtMillis)
        }
    }
}

internal fun SharedPreferences.Editor.removeChatDraft(storageKey: String): SharedPreferences.Editor {
    return remove(storageKey).remove(chatDraftUpdatedAtStorageKey(storageKey))
}

internal fun SharedPreferences.chatDraftUpdatedAtMillis(storageKey: String): Long? {
    // Reading through the full map with a Number cast gives null for a value of another type,
    // where getLong would throw.
    return (all[chatDraftUpdatedAtStorageKey(storageKey)] as? Number)?.toLong()
        ?.takeIf { it > 0L }
}

internal fun decodeChatDraftSummaries(values: Map<String, *>): List<ChatDraftSummary> {
    return values.asSequence()
        .mapNotNull { (key, value) ->
            val text = (value as? String)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            if (!key.startsWith(CHAT_DRAFT_TEXT_PREFIX)) return@mapNotNull null
            ChatDraftSummary(
                storageKey = key,
                text = text,
                updatedAtMillis = (values[chatDraftUpdatedAtStorageKey(key)] as? Number)?.toLong()
                    ?.takeIf { it > 0L },
            )
        }
        .sortedWith(
            compareByDescending<ChatDraftSummary> { it.updatedAtMillis ?: Long.MIN_VALUE }
                .thenBy { it.storageKey },
        )
        .toList()
}

@Singleton
class ChatDraftSummaryStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val preferences = context.getSharedPreferences(
        CHAT_DRAFT_PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun observe(): Flow<List<ChatDraftSummary>> = callbackFlow {
        // A null key means the preferences were cleared, so it also triggers a refresh.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == null ||
                changedKey.startsWith(CHAT_DRAFT_TEXT_PREFIX) ||
                changedKey.startsWith(CHAT_DRAFT_UPDATED_AT_PREFIX)
            ) {
                trySend(Unit)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Sends one signal at once so collectors get the current list before any change happens.
        trySend(Unit)
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
        .buffer(Channel.CONFLATED)
        .map { decodeChatDraftSummaries(preferences.all) }
        .distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    fun removeSessionDraft(sessionId: String) {
        // Blank ids do nothing; " abc " removes the draft under "draft:session:abc" and its time.
        val key = sessionId.trim().takeIf { it.isNotBlank() } ?: return
        preferences.edit()
            .removeChatDraft(CHAT_DRAFT_SESSION_PREFIX + key)
            .apply()
    }
}
