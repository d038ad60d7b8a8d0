/*
 * Extracts a chat session id from push data, decides whether a push should open that chat, and
 * derives the identity string and request code for its pending intent.
 */
package com.fentatro.app.push

internal const val EXTRA_CHAT_SESSION_ID = "fentatro_chat_session_id"

private val chatRoutePattern = Regex(
    pattern = """(?:^|/)(?:chat|chats)/([^/?#]+)""",
    option = RegexOption.IGNORE_CASE,
)

internal fun notificationChatSessionId(data: Map<String, String>): String? {
    // Explicit id keys are tried in this order, and the first non-blank trimmed value wins.
    listOf(
        "sessionId",
        "session_id",
        "chatSessionId",
        "chat_session_id",
        "chatId",
        "chat_id",
        "routeSessionId",
        "route_session_id",
    ).forEach { key ->
        cleanNotificationValue(data[key])?.let { return it }
    }

    // Falls back to the route: "app/Chats/abc?x=1" yields "abc", while "chat/new" yields null.
    val route = cleanNotificationValue(data["route"]) ?: return null
    return chatRoutePattern.find(route)
        ?.groupValues
        ?.getOrNull(1)
        ?.let(::cleanNotificationValue)
        ?.takeUnless { it.equals("new", ignoreCase = true) }
}

internal fun shouldOpenNotificationChat(
    action: String?,
    type: String?,
    sessionId: String?,
): Boolean {
    if (sessionId.isNullOrBlank()) return false
    // Substring match over the joined action and type, so an action like "OPEN_CHAT_V2" also
    // qualifies.
    val normalized = "${action.orEmpty()} ${type.orEmpty()}".lowercase()
    return listOf(
        "open_chat",
        "agent_task",
        "chat_reply",
        "answer_ready",
        "reply_ready",
    ).any(normalized::contains)
}

internal fun pushPendingIntentIdentity(
    notificationId: String?,
    messageId: String?,
    route: String?,
    sessionId: String?,
    action: String?,
    type: String?,
    sentAtMillis: Long,
): String = listOf(
    "notification=${notificationId.orEmpty()}",
    "message=${messageId.orEmpty()}",
    "route=${route.orEmpty()}",
    "session=${sessionId.orEmpty()}",
    "action=${action.orEmpty()}",
    "type=${type.orEmpty()}",
    "sent=$sentAtMillis",
).joinToString(separator = "\u001F")

internal fun pushPendingIntentRequestCode(identity: String): Int = identity.hashCode()

private fun cleanNotificationValue(value: String?): String? =
    value?.trim()?.takeIf(String::isNotEmpty)
