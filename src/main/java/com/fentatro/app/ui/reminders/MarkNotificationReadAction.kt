/*
 * Click action for a notification. It marks the notification read in the feed store through the
 * application context, then calls onOpenMedia when the kind is "generation_ready" or the route
 * contains "media" in any letter case. A null route counts as empty.
 */
package com.fentatro.app.ui.reminders

import android.content.Context
import com.fentatro.app.push.NotificationFeedStore

internal class MarkNotificationReadAction(
    private val context: Context,
    private val notification: NotificationFeedStore.FeedItem,
    private val onOpenMedia: () -> Unit,
) : Function0<Unit> {

  override operator fun invoke() {
    NotificationFeedStore.markRead(context.applicationContext, notification.id)
    val openMediaRoute =
        notification.kind == "generation_ready" ||
            notification.route.orEmpty().contains("media", ignoreCase = true)
    if (openMediaRoute) onOpenMedia()
  }
}
