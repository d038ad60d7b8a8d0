package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.SharedChatLinkDto
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.features.hasChatFeatureTransportEnvelope
import com.fentatro.app.domain.models.SharedChatLink
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val gson: Gson,
    private val tokenStore: TokenStore
) {
    suspend fun createSharedChatLink(sessionId: String, title: String?): SharedChatLink {
        // Ids with the "local-" prefix belong to chats not yet saved on the server, so they cannot
        // be shared.
        require(sessionId.isNotBlank() && !sessionId.startsWith("local-")) { "Сначала отправьте сообщение и дождитесь сохранения чата" }
        val session = requireActiveSession()
        // Local messages are checked as well as the server history before anything is published.
        val containsSensitiveFeature = withContext(Dispatchers.IO) {
            dao.getMessages(sessionId).any { message ->
                !message.chatFeatureKind.isNullOrBlank() ||
                    message.chatFeatureTransportSensitive ||
                    hasChatFeatureTransportEnvelope(message.content)
            }
        }
        // A failed or empty history fetch throws instead of being treated as clean, so publishing
        // never proceeds unchecked.
        val remoteSensitiveFeature = fetchSessionHistory(sessionId, session)
            ?.let(::containsSensitiveChatFeatureTransport)
            ?: throw IllegalStateException("Не удалось безопасно проверить чат перед публикацией")
        check(!containsSensitiveFeature && !remoteSensitiveFeature) {
            "Этот результат пока нельзя безопасно опубликовать общей ссылкой"
        }
        // The link is created only if the active session still matches and the block ran; any
        // other result, null included, aborts.
        val sessionMatches = tokenStore.withMatchingActiveSession(session) { true }
        check(sessionMatches == true) { "Account changed while creating a shared chat link" }
        return try {
            api.createSharedChatLink(
                sessionId = sessionId,
                sessionTag = AuthSessionTag(session.epoch)
            ).toDomain(sessionId, title)
        } catch (e: HttpException) {
            // Only 404 means a device-only chat; every other HTTP error is rethrown unchanged.
            if (e.code() != 404) throw e
            throw IllegalStateException("Этот чат сохранён только на устройстве. Откройте синхронизированный чат и повторите.", e)
        }
    }

    suspend fun loadSharedChatLinks(): List<SharedChatLink> {
        val root = api.sharedChatLinks()
        // Accepts a bare array or an object holding a "links" array; any other shape yields an
        // empty list.
        val links = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject && root.asJsonObject.get("links")?.isJsonArray == true -> root.asJsonObject.getAsJsonArray("links")
            else -> return emptyList()
        }
        // A malformed entry is dropped on its own without failing the list, and the newest
        // relevantAt comes first.
        return links.mapNotNull { runCatching { gson.fromJson(it, SharedChatLinkDto::class.java).toDomain() }.getOrNull() }
            .sortedByDescending { it.relevantAt }
    }

    suspend fun revokeSharedChatLink(sessionId: String) {
        val session = requireActiveSession()
        revokeSharedChatLink(sessionId, session)
    }
}
