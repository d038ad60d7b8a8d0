package com.fentatro.app.data.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.discussionVisibleText
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.ChatSession
import com.google.gson.Gson

/**
 * Reads the agent context stored with a session. Blank or malformed JSON, and a context without an
 * event id, give null.
 */
internal fun decodeAgentChatContext(gson: Gson, agentContextJson: String?): AgentChatContext? {
    if (agentContextJson.isNullOrBlank()) return null
    return runCatching { gson.fromJson(agentContextJson, AgentChatContext::class.java) }
        .getOrNull()
        ?.takeIf { context -> (context.eventId as String?)?.isNotBlank() == true }
}

/** JSON for [agentContext], or null when there is no context to store. */
internal fun encodedAgentChatContext(gson: Gson, agentContext: AgentChatContext?): String? =
    agentContext?.let(gson::toJson)

/** A new context replaces the stored one; without one the stored context is kept. */
internal fun retainedAgentContextJson(incoming: String?, existing: String?): String? =
    incoming ?: existing

/**
 * A title that repeats the hidden start prompt of an agent discussion is shown as the discussion's
 * visible text instead.
 */
fun safeAgentDiscussionTitle(title: String, context: AgentChatContext?): String =
    if (context != null && context.revealsStartPrompt(title)) context.discussionVisibleText() else title

/** Search previews that carry the hidden start prompt are replaced by the visible text. */
internal fun safeAgentDiscussionSearchPreview(preview: String, context: AgentChatContext?): String =
    if (context != null && context.revealsStartPrompt(preview)) context.discussionVisibleText() else preview

internal fun ChatSession.withSafeAgentDiscussionPresentation(context: AgentChatContext?): ChatSession {
    if (context == null) return this
    return copy(
        title = safeAgentDiscussionTitle(title, context),
        lastMessage = safeAgentDiscussionSearchPreview(lastMessage, context),
    )
}

@JvmName("withSafeAgentDiscussionPresentationOf")
internal fun withSafeAgentDiscussionPresentation(session: ChatSession, context: AgentChatContext?): ChatSession =
    session.withSafeAgentDiscussionPresentation(context)

/**
 * Older app versions stored the hidden start prompt as the visible text of a discussion's first
 * user message. That message gets the visible text back, with the prompt kept as hidden model
 * context. [sessionFirstUserMessageId] names the first user message when [messages] holds only part
 * of the session.
 */
internal fun restoreLegacyAgentDiscussionMessages(
    messages: List<ChatMessage>,
    context: AgentChatContext?,
    sessionFirstUserMessageId: String? = null,
): List<ChatMessage> {
    if (context == null || context.startPrompt.isBlank()) return messages
    val firstUserMessageId = sessionFirstUserMessageId
        ?: messages.firstOrNull { it.role == ChatMessage.Role.User }?.id
        ?: return messages
    return messages.map { message ->
        if (message.id == firstUserMessageId &&
            message.role == ChatMessage.Role.User &&
            message.content.trim() == context.startPrompt.trim()
        ) {
            message.copy(
                content = context.discussionVisibleText(),
                hiddenModelContext = message.hiddenModelContext ?: context.startPrompt,
            )
        } else {
            message
        }
    }
}

private fun AgentChatContext.revealsStartPrompt(text: String): Boolean {
    val prompt = startPrompt.trim()
    return prompt.isNotEmpty() && text.trim().let { it.isNotEmpty() && (it == prompt || prompt.startsWith(it) || it.startsWith(prompt)) }
}
