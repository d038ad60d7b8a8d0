package com.fentatro.app.data.chat

import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.chat.entities.ChatMessageEntity
import com.fentatro.app.data.media.HiddenMediaStore
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(
  private val dao: ChatDao,
  private val gson: Gson,
  private val tokenStore: TokenStore,
  private val hiddenMediaStore: HiddenMediaStore
) {
  private val sessionsRefreshMutex = Mutex()
  private val messageWriteMutex = Mutex()
  private val lastHistoryRefreshNanos = ConcurrentHashMap<String, Long>()

  /**
   * Volatile because refreshSessionsIfStale reads it without holding sessionsRefreshMutex.
   */
  @Volatile
  private var lastSessionsRefreshNanos: Long? = null

  suspend fun refreshSessionHistory(sessionId: String) {
    if (isSessionEphemeral(sessionId)) {
      return
    }
    val sessionSnapshot = tokenStore.currentSession()
    if (sessionSnapshot.accessToken.isNullOrBlank()) {
      return
    }
    // Taken before the fetch, so local messages created while the request is in flight can be told
    // apart from what the server returned.
    val startedAtMillis = System.currentTimeMillis()
    // A failed fetch leaves the local history untouched; cancellation still propagates.
    val remoteHistory =
      try {
        fetchSessionHistory(sessionId = sessionId, expectedSession = sessionSnapshot)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        null
      }
    // A failed fetch also skips the session-list recovery below.
    val remoteMessages = remoteHistory?.toChatMessages(sessionId) ?: return
    messageWriteMutex.withLock {
      // The token snapshot from before the fetch is passed so the write is tied to the session the
      // history was fetched for.
      tokenStore.withMatchingActiveSession(sessionSnapshot) {
        val existingSession = dao.getSession(sessionId)
        val agentContext =
          decodeAgentChatContext(
            gson = gson,
            agentContextJson = existingSession?.agentContextJson
          )
        val localMessages =
          dao.getMessages(sessionId).map(ChatMessageEntity::toDomain)
        val preservedMessages =
          remoteMessages.preserveLocalMessageMedia(
            localMessages = localMessages,
            agentContext = agentContext,
            startedAtMillis = startedAtMillis
          )
        val restoredMessages =
          restoreLegacyAgentDiscussionMessages(
            messages = preservedMessages,
            agentContext = agentContext
          )
        // Hidden media is filtered last, so media carried over or restored from local messages
        // cannot bring it back.
        val visibleMessages =
          withHiddenMediaRemoved(
            messages = restoredMessages,
            hiddenMedia = hiddenMediaStore.current()
          )
        dao.replaceMessages(
          sessionId = sessionId,
          messages = visibleMessages.map { it.toEntity(gson) }
        )
        // nanoTime is monotonic, so wall-clock changes do not distort staleness checks.
        lastHistoryRefreshNanos[sessionId] = System.nanoTime()
      }
    }
    if (
      dao.getSession(sessionId) != null
    ) {
      return
    }
    // The session is not stored locally; refresh the session list.
    sessionsRefreshMutex.withLock {
      // Called with the lock held, as the Locked suffix requires.
      refreshSessionsLocked(setOf(sessionId))
    }
  }

  suspend fun refreshSessionsIfStale(maxAgeMillis: Long = 15_000L) {
    if (isRefreshFresh(lastSessionsRefreshNanos, System.nanoTime(), maxAgeMillis)) {
      return
    }

    sessionsRefreshMutex.withLock {
      // Another caller may have refreshed while this one waited for the lock.
      if (isRefreshFresh(lastSessionsRefreshNanos, System.nanoTime(), maxAgeMillis)) {
        return@withLock
      }
      refreshSessionsLocked(excludedLocalRecoverySessionIds = emptySet())
    }
  }

}
