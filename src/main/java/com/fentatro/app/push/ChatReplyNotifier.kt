/*
 * Posts a notification when a chat job finishes while the app is not in the foreground.
 * enqueueIfBackground deduplicates by notification key plus outcome name, then runs
 * notifyIfBackground on an IO coroutine scope whose SupervisorJob keeps one failed launch from
 * cancelling the others. notifyIfBackground checks, in order, the private flag, the stored
 * notification preferences with the foreground state, and (on Android 13 and later) the
 * POST_NOTIFICATIONS permission. Only then does it build a tap intent into MainActivity and post.
 * The two key sets are shared across threads: a key stays in inFlightResultKeys while its job runs
 * and moves to deliveredResultKeys only if a notification was posted.
 */
package com.fentatro.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.fentatro.app.MainActivity
import com.fentatro.app.R
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.ui.AppVisibilityMonitor

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object ChatReplyNotifier {
    private const val LOG_TAG = "ChatReplyNotifier"
    private val notificationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keys whose job has been launched but not finished. A false result from add() is what rejects
     * a concurrent duplicate, and the finally block removes the key so a skipped or failed attempt
     * can run again.
     */
    internal val inFlightResultKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal fun enqueueIfBackground(
        context: Context,
        appPreferences: AppPreferences,
        sessionId: String?,
        privateSession: Boolean,
        notificationKey: String,
        kind: ChatBackgroundNotificationKind,
        outcome: ChatBackgroundNotificationOutcome,
    ) {
        // Skip results already shown or currently being shown for the same key and outcome.
        val dedupeKey = "$notificationKey:${outcome.name}"
        // Example: key "chat-reply:42" with Success gives "chat-reply:42:Success". A Failure for
        // the same key is a separate entry, so each outcome can be shown once.
        if (dedupeKey in deliveredResultKeys || !inFlightResultKeys.add(dedupeKey)) return
        // Only the application context is captured by the coroutine, so the launched job does not
        // hold on to the caller's context.
        val applicationContext = context.applicationContext
        notificationScope.launch {
            try {
                val shown = notifyIfBackground(
                    context = applicationContext,
                    appPreferences = appPreferences,
                    sessionId = sessionId,
                    privateSession = privateSession,
                    notificationKey = notificationKey,
                    kind = kind,
                    outcome = outcome,
                )
                // A false return (private session, app in foreground, notifications switched off
                // or permission missing) does not mark the key delivered, so a later call may
                // still post it.
                if (shown) deliveredResultKeys += dedupeKey
            } catch (throwable: Throwable) {
                // Any throwable is logged instead of propagated, including the error thrown for a
                // kind/outcome pair that has no text.
                Log.w(LOG_TAG, "Unable to show background result notification", throwable)
            } finally {
                inFlightResultKeys -= dedupeKey
            }
        }
    }

    /**
     * Keys that produced a posted notification. Nothing here removes entries, so a given key and
     * outcome is posted at most once while this object lives.
     */
    internal val deliveredResultKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal suspend fun notifyIfBackground(
        context: Context,
        appPreferences: AppPreferences,
        sessionId: String?,
        privateSession: Boolean,
        notificationKey: String = "chat-reply:${sessionId.orEmpty()}",
        kind: ChatBackgroundNotificationKind = ChatBackgroundNotificationKind.Reply,
        outcome: ChatBackgroundNotificationOutcome = ChatBackgroundNotificationOutcome.Success,
    ): Boolean {
        if (privateSession) return false
        // Reads only the current preferences; first() suspends until the flow emits once.
        val preferences = appPreferences.notificationPreferences.first()
        if (!shouldDisplayChatReplyNotification(
                preferences = preferences,
                appInForeground = AppVisibilityMonitor.isForeground.value,
            )
        ) {
            return false
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // A null, blank or whitespace-only session id becomes null. That gives route "chat"
        // instead of "chat/<id>" and leaves the session extra off the intent.
        val chatSessionId = sessionId?.trim()?.takeIf { it.isNotEmpty() }
        val route = chatSessionId?.let { "chat/$it" } ?: "chat"
        // A blank key falls back to a kind- and session-based id. Example: kind Image with session
        // "42" gives "chat-result:Image:42".
        val notificationId = notificationKey.trim().ifBlank { null }
            ?: "chat-result:${kind.name}:${chatSessionId.orEmpty()}"
        // The same identity string feeds the data Uri path, the request code and the signature
        // extra. Intents with differing identities therefore do not match as the same
        // PendingIntent.
        val actionIdentity = pushPendingIntentIdentity(
            notificationId = notificationId,
            messageId = null,
            route = route,
            sessionId = chatSessionId,
            action = "open_chat",
            type = "chat_background_result",
            sentAtMillis = 0L,
        )
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setAction("com.fentatro.app.action.OPEN_CHAT_REPLY")
            .setData(
                Uri.Builder()
                    .scheme("fentatro")
                    .authority("notification")
                    .appendPath(actionIdentity)
                    .build(),
            )
            .putExtra("action", "open_chat")
            .putExtra("type", "chat_background_result")
            .putExtra("route", route)
            .putExtra(EXTRA_PUSH_NOTIFICATION_ID, notificationId)
        chatSessionId?.let { intent.putExtra(EXTRA_CHAT_SESSION_ID, it) }
        intent.putExtra(
            EXTRA_NOTIFICATION_INTENT_SIGNATURE,
            signNotificationIntent(context, actionIdentity),
        )
        // The request code is derived from the identity, matching the Uri data, so one identity
        // always maps to one PendingIntent slot.
        val requestCode = pushPendingIntentRequestCode(actionIdentity)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE stops the receiver from filling in the intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val copy = backgroundTerminalNotificationCopy(kind, outcome)
        // The channel is created before posting, since on Android 8 and later a notification sent
        // to a missing channel is not shown.
        FentatroNotificationChannels.create(context)
        val notification = NotificationCompat.Builder(context, FentatroNotificationChannels.CHAT_REPLIES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.fentatro_notification_accent))
            .setContentTitle(copy.title)
            .setContentText(copy.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(copy.body))
            .setContentIntent(pendingIntent)
            .setCategory(
                if (outcome == ChatBackgroundNotificationOutcome.Failure) {
                    NotificationCompat.CATEGORY_ERROR
                } else {
                    NotificationCompat.CATEGORY_MESSAGE
                },
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // The id is the hash of notificationId, so a second post with the same id replaces the
        // earlier notification instead of adding another.
        NotificationManagerCompat.from(context).notify(notificationId.hashCode(), notification)
        return true
    }
}
