/*
 * Keeps chat background work alive in a foreground service whose notification text reflects one
 * work kind. Callers acquire and release through the companion, which hands owners to a shared
 * BackgroundWorkExecutionLeases. Its callbacks start the service with the active kind or stop it.
 * Each start goes through startForegroundService, so onStartCommand runs again and re-posts the
 * notification under the same ID, replacing its text. A system timeout resets the leases and tears
 * the service down. backgroundWorkNotificationCopy maps each kind to the title and body shown.
 */
package com.fentatro.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.fentatro.app.MainActivity
import com.fentatro.app.R

/**
 * Foreground service that keeps chat background work running while the app is not visible.
 * The notification text follows the kind of work currently holding the service.
 */
class ChatResponseForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val workKind = ChatBackgroundWorkKind.fromWireValue(
            intent?.getStringExtra(EXTRA_WORK_KIND)
        )
        val notification = buildNotification(workKind)
        // startForeground must run here after every startForegroundService call. On API 29 and
        // later, the type passed must be among the types declared for the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Not restarted by the system if the process is killed.
        return START_NOT_STICKY
    }

    /**
     * Called by the system when the time allowed for the data-sync foreground type runs out. The
     * leases are reset, and inside the block the notification is removed and the service stopped,
     * which must happen promptly or the system raises an error.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        executionLeases.reset {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun buildNotification(workKind: ChatBackgroundWorkKind): Notification {
        val copy = backgroundWorkNotificationCopy(workKind)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // rebuilds, and FLAG_IMMUTABLE meets the Android 12 rule that every PendingIntent declares
        // its mutability. CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead
        // of stacking a new one.
        val contentIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Low priority, silent and only-alert-once keep re-posts from making sound, and
        // setProgress(0, 0, true) shows an indeterminate bar.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.fentatro_notification_accent))
            .setContentTitle(copy.title)
            .setContentText(copy.body)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(0, 0, true)
            .build()
    }

    /**
     * Runs on each onCreate; creating a channel whose ID already exists adds no duplicate, and
     * importance changes made here would not apply to an existing channel.
     */
    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Работа в фоне",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Продолжает загрузку, обработку и генерацию после сворачивания"
                setShowBadge(false)
            }
        )
    }

    companion object {
        private const val CHANNEL_ID = "chat_response_progress"
        /**
         * Shared by startForeground and the PendingIntent request code, so every start replaces
         * the same single notification.
         */
        private const val NOTIFICATION_ID = 4_543_053
        private const val EXTRA_WORK_KIND = "chat_background_work_kind"
        /**
         * Lease state lives in the companion, so it is shared by all owners and outlives
         * individual service instances, but not the process.
         */
        private val executionLeases = BackgroundWorkExecutionLeases()

        /**
         * Registers owner for workKind, which defaults to Response; the callback starts or
         * refreshes the service with the kind the leases report as active.
         */
        internal fun acquire(
            context: Context,
            owner: Any,
            workKind: ChatBackgroundWorkKind = ChatBackgroundWorkKind.Response
        ) {
            executionLeases.acquire(owner, workKind) { activeKind ->
                start(context, activeKind)
            }
        }

        internal fun release(context: Context, owner: Any) {
            // With owners left, onUpdate restarts the service to re-post the notification;
            // with none left, onLastRelease stops it.
            executionLeases.release(
                owner = owner,
                onUpdate = { activeKind -> start(context, activeKind) },
                onLastRelease = { stop(context) }
            )
        }

        internal fun isHeld(owner: Any): Boolean = executionLeases.containsOwner(owner)

        /**
         * On API 26 and later a service started this way must call startForeground within a few
         * seconds, which onStartCommand does.
         */
        private fun start(context: Context, workKind: ChatBackgroundWorkKind) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, ChatResponseForegroundService::class.java)
                .putExtra(EXTRA_WORK_KIND, workKind.wireValue)
            ContextCompat.startForegroundService(appContext, intent)
        }

        private fun stop(context: Context) {
            val appContext = context.applicationContext
            appContext.stopService(
                Intent(appContext, ChatResponseForegroundService::class.java)
            )
        }
    }
}

fun backgroundWorkNotificationCopy(
    kind: ChatBackgroundWorkKind
): BackgroundWorkNotificationCopy = when (kind) {
    ChatBackgroundWorkKind.Response -> BackgroundWorkNotificationCopy(
        title = "Ермолай отвечает",
        body = "Можно вернуться к ответу позже"
    )
    ChatBackgroundWorkKind.Attachment -> BackgroundWorkNotificationCopy(
        title = "Обрабатываю вложения",
        body = "Загрузка продолжится в фоне"
    )
    ChatBackgroundWorkKind.ImageGeneration -> BackgroundWorkNotificationCopy(
        title = "Создаю изображение",
        body = "Генерация продолжится в фоне"
    )
    ChatBackgroundWorkKind.VideoGeneration -> BackgroundWorkNotificationCopy(
        title = "Создаю видео",
        body = "Рендер продолжится в фоне"
    )
}

/** Title and body of the ongoing notification while chat work runs in the background. */
data class BackgroundWorkNotificationCopy(
    val title: String,
    val body: String,
)
