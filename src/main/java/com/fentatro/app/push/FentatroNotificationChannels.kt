/*
 * Registers three notification channels with the system, all at default importance. Only the
 * chat-replies channel gets a display name and description separate from its ID.
 */
package com.fentatro.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object FentatroNotificationChannels {
    const val DEFAULT_CHANNEL_ID = "default"
    const val CHAT_REPLIES_CHANNEL_ID = "chat_replies"
    private const val BRIEF_CHANNEL_ID = "brief"

    /**
     * Repeated calls re-register the same IDs, and the system updates the existing channels' name
     * and description.
     */
    fun create(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)

        val channels = listOf(
            NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(BRIEF_CHANNEL_ID, BRIEF_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(
                CHAT_REPLIES_CHANNEL_ID,
                "Готовые ответы",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Ответы Ермолая, завершённые в фоне"
            },
        )

        manager.createNotificationChannels(channels)
    }
}
