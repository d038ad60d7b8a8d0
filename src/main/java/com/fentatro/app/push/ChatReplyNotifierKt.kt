/*
 * Pure helpers for the chat result notification, both called from
 * ChatReplyNotifier.notifyIfBackground. One decides from the foreground flag and two preference
 * switches whether anything may be shown. That check runs before any intent is built. The other
 * maps a job kind and outcome to a title and body, just before the notification is built.
 */
@file:JvmName("ChatReplyNotifierKt")

package com.fentatro.app.push

import com.fentatro.app.data.prefs.NotificationPreferences

/**
 * True only when all three hold: the app is not in the foreground, notifications are enabled
 * overall and chat replies are enabled. Example: in the background with chatReplies false, the
 * result is false.
 */
internal fun shouldDisplayChatReplyNotification(
    preferences: NotificationPreferences,
    appInForeground: Boolean,
): Boolean = !appInForeground && preferences.enabled && preferences.chatReplies

internal fun backgroundTerminalNotificationCopy(
    kind: ChatBackgroundNotificationKind,
    outcome: ChatBackgroundNotificationOutcome,
): BackgroundTerminalNotificationCopy = when (kind to outcome) {
    // The body is used both as the collapsed text and as the BigTextStyle expanded text.
    ChatBackgroundNotificationKind.Reply to ChatBackgroundNotificationOutcome.Success ->
        BackgroundTerminalNotificationCopy(
            "\u041e\u0442\u0432\u0435\u0442 \u0433\u043e\u0442\u043e\u0432",
            "\u0415\u0440\u043c\u043e\u043b\u0430\u0439 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b \u043e\u0442\u0432\u0435\u0447\u0430\u0442\u044c",
        )
    ChatBackgroundNotificationKind.Reply to ChatBackgroundNotificationOutcome.Failure ->
        BackgroundTerminalNotificationCopy(
            "\u041e\u0442\u0432\u0435\u0442 \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d",
            "\u041e\u0442\u043a\u0440\u043e\u0439 \u0447\u0430\u0442, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c",
        )
    ChatBackgroundNotificationKind.Attachment to ChatBackgroundNotificationOutcome.Success ->
        BackgroundTerminalNotificationCopy(
            "\u0424\u0430\u0439\u043b\u044b \u0433\u043e\u0442\u043e\u0432\u044b",
            "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u044b",
        )
    ChatBackgroundNotificationKind.Attachment to ChatBackgroundNotificationOutcome.Failure ->
        BackgroundTerminalNotificationCopy(
            "\u0424\u0430\u0439\u043b \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u044f",
            "\u041e\u0442\u043a\u0440\u043e\u0439 \u0447\u0430\u0442, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443",
        )
    // The Image and Video success cases share the same body, and the Reply, Image and Video
    // failure cases share one body while Attachment failure has its own.
    ChatBackgroundNotificationKind.Image to ChatBackgroundNotificationOutcome.Success ->
        BackgroundTerminalNotificationCopy(
            "\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u0433\u043e\u0442\u043e\u0432\u043e",
            "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0443\u0436\u0435 \u0432 \u0447\u0430\u0442\u0435",
        )
    ChatBackgroundNotificationKind.Image to ChatBackgroundNotificationOutcome.Failure ->
        BackgroundTerminalNotificationCopy(
            "\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u043e",
            "\u041e\u0442\u043a\u0440\u043e\u0439 \u0447\u0430\u0442, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c",
        )
    ChatBackgroundNotificationKind.Video to ChatBackgroundNotificationOutcome.Success ->
        BackgroundTerminalNotificationCopy(
            "\u0412\u0438\u0434\u0435\u043e \u0433\u043e\u0442\u043e\u0432\u043e",
            "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0443\u0436\u0435 \u0432 \u0447\u0430\u0442\u0435",
        )
    // Video is the last kind listed. Any other pair reaches the else branch below, which throws
    // IllegalStateException naming the kind and outcome, and enqueueIfBackground catches and logs
    // it.
    ChatBackgroundNotificationKind.Video to ChatBackgroundNotificationOutcome.Failure ->
        BackgroundTerminalNotificationCopy(
            "\u0412\u0438\u0434\u0435\u043e \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u043e",
            "\u041e\u0442\u043a\u0440\u043e\u0439 \u0447\u0430\u0442, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c",
        )
    else -> error("Unsupported background notification result: $kind/$outcome")
}

/** Title and body of the notification that tells a background chat job has ended. */
internal data class BackgroundTerminalNotificationCopy(
    val title: String,
    val body: String,
)
