/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is stored as pending,
 * blocking the callback, and then registered in the background. An incoming message is reduced to
 * a title, a body and routing keys. Stored notification and agent preferences turn these into a
 * policy that decides whether the message enters the in-app feed and whether a system notification
 * is posted. Both effects run only inside the active session and only when push is enabled for
 * that session at the message's sent time.
 */
package com.fentatro.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fentatro.app.MainActivity
import com.fentatro.app.R
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.NotificationPreferences
import com.fentatro.app.ui.AppVisibilityMonitor
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalTime
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

@AndroidEntryPoint
class FentatroMessagingService : Hilt_FentatroMessagingService() {
    @Inject lateinit var pushRegistrationManager: PushRegistrationManager
    @Inject lateinit var appPreferences: AppPreferences
    @Inject lateinit var tokenStore: TokenStore

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        runCatching {
            // The token is written synchronously, so it is on disk before the background
            // registration starts; errors from either step are swallowed by runCatching.
            runBlocking(Dispatchers.IO) {
                tokenStore.savePendingFcmToken(token)
            }
        }
        // This scope is not tied to the service, so the callback returns without waiting for
        // registration to finish.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { pushRegistrationManager.registerToken(token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Title falls back from the notification payload to data "title", then to the app name,
        // but a missing body returns early, so such a message is neither stored in the feed nor
        // shown.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"] ?: return
        // Absent keys become empty strings, which the intent extras later skip through isNotBlank.
        val action = message.data["action"].orEmpty()
        val type = message.data["type"].orEmpty()
        // Fall back to default preferences when they cannot be read
        val (preferences, agentPreferences) = runCatching {
            runBlocking(Dispatchers.IO) {
                // filterNotNull().first() suspends until agent preferences emit a non-null value,
                // and runBlocking holds this callback thread until both reads finish.
                appPreferences.notificationPreferences.first() to appPreferences.agentPreferences.filterNotNull().first()
            }
        }.getOrDefault(NotificationPreferences() to AgentPreferences())
        val notificationPolicy = resolvePushNotificationPolicy(
            preferences = preferences,
            agentPreferences = agentPreferences,
            type = type,
            action = action,
            source = message.data["source"] ?: message.data["service"] ?: message.data["integration"],
            category = message.data["notificationCategory"] ?: message.data["category"],
            priority = message.data["priority"],
            appInForeground = AppVisibilityMonitor.isForeground.value,
            localTime = LocalTime.now(),
        )
        // Below API 33 no runtime permission exists for posting, so only newer devices need
        // POST_NOTIFICATIONS granted.
        val canPostNotifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        runCatching {
            runBlocking(Dispatchers.IO) {
                tokenStore.withActiveSession { snapshot ->
                    if (!pushRegistrationManager.isPushEnabledFor(snapshot, message.sentTime)) {
                        return@withActiveSession
                    }
                    // Feed storage needs a non-empty data map and does not depend on whether a
                    // system notification is shown.
                    if (message.data.isNotEmpty() && notificationPolicy.storeInFeed) {
                        NotificationFeedStore.ingest(applicationContext, message.data)
                    }
                    if (notificationPolicy.showSystemNotification && canPostNotifications) {
                        showSystemNotification(
                            message = message,
                            title = title,
                            body = body,
                            action = action,
                            type = type,
                        )
                    }
                }
            }
        }
    }

    private fun showSystemNotification(
        message: RemoteMessage,
        title: String,
        body: String,
        action: String,
        type: String,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Prefers the data "notificationId" key over the FCM message id; both can be null.
        val notificationId = message.data["notificationId"] ?: message.messageId
        val route = message.data["route"]
        val chatSessionId = notificationChatSessionId(message.data)
        // This one identity string becomes the URI path, the request code and the signed value, so
        // pushes with different fields yield distinct PendingIntents instead of one replacing
        // another's extras.
        val pushIntentIdentity = pushPendingIntentIdentity(
            notificationId = notificationId,
            messageId = message.messageId,
            route = route,
            sessionId = chatSessionId,
            action = action,
            type = type,
            sentAtMillis = message.sentTime,
        )
        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already on top it gets the intent through onNewIntent, and
            // activities above it are cleared.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            data = Uri.Builder()
                .scheme("fentatro")
                .authority("notification")
                .appendPath(pushIntentIdentity)
                .build()
            putExtra(EXTRA_PUSH_SENT_AT, message.sentTime)
            notificationId?.let {
                putExtra(EXTRA_PUSH_NOTIFICATION_ID, it)
            }
            message.messageId?.let {
                putExtra(EXTRA_PUSH_MESSAGE_ID, it)
            }
            chatSessionId?.let {
                putExtra(EXTRA_CHAT_SESSION_ID, it)
            }
            if (action.isNotBlank()) putExtra("action", action)
            if (type.isNotBlank()) putExtra("push_type", type)
            message.data["priceWatchId"]?.let { putExtra("priceWatchId", it) }
            route?.let { putExtra("route", it) }
            message.data["oldPrice"]?.let { putExtra("oldPrice", it) }
            message.data["newPrice"]?.let { putExtra("newPrice", it) }
            // The signature covers the same identity string placed in the data URI.
            putExtra(
                EXTRA_NOTIFICATION_INTENT_SIGNATURE,
                signNotificationIntent(this@FentatroMessagingService, pushIntentIdentity),
            )
        }
        // FLAG_IMMUTABLE stops the launcher from filling in extras, and FLAG_UPDATE_CURRENT
        // replaces the extras of an equal PendingIntent that already exists.
        val immutableNoExtras = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            this,
            pushPendingIntentRequestCode(pushIntentIdentity),
            intent,
            immutableNoExtras,
        )
        // Channels must exist on API 26+ before a notification posted to them is shown.
        FentatroNotificationChannels.create(this)
        val notification = NotificationCompat.Builder(this, FentatroNotificationChannels.DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.fentatro_notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A repeated messageId hashes to the same id and replaces the earlier notification;
        // without one, truncated current millis gives a new id.
        NotificationManagerCompat.from(this).notify((message.messageId?.hashCode() ?: System.currentTimeMillis().toInt()), notification)
    }

    private companion object {
        const val TAG = "FentatroMessaging"
    }
}
