/*
 * Posts a test notification and reports the outcome through a caller-owned Compose state. The job
 * maps the Result of showTestNotification to Done, or to Error carrying the exception message or a
 * fixed fallback text, then resets the state to Idle after a pause.
 */
package com.fentatro.app.ui.settings

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fentatro.app.R
import com.fentatro.app.push.FentatroNotificationChannels
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ShowTestNotificationJob(
    private val context: Context,

    private val testState: MutableState<TestNotificationState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        testState.value = showTestNotification(context).fold(
            onSuccess = { TestNotificationState.Done },
            onFailure = {
                TestNotificationState.Error(it.message ?: "Не удалось показать уведомление")
            }
        )
        // Keeps Done or Error visible for two seconds before returning to Idle.
        delay(2_000)
        testState.value = TestNotificationState.Idle
    }
}

/** Posts one notification on the default channel, so the user can see how notifications look. */
internal fun showTestNotification(context: Context): Result<Unit> = runCatching {
    // On Android 8 and later a notification on a channel that does not exist is not shown.
    FentatroNotificationChannels.create(context)
    val notification = NotificationCompat.Builder(context, FentatroNotificationChannels.DEFAULT_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Ермолай")
        .setContentText("Тестовое уведомление")
        .setAutoCancel(true)
        .build()
    @Suppress("MissingPermission")
    NotificationManagerCompat.from(context).notify(TEST_NOTIFICATION_ID, notification)
}

/**
 * A fixed id makes each new test notification replace the previous one.
 */
private const val TEST_NOTIFICATION_ID = 0x7E57
