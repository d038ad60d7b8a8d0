/*
 * Clears the notification feed that NotificationFeedStore keeps for this context.
 */
package com.fentatro.app.data.auth

import com.fentatro.app.push.NotificationFeedStore

internal fun LocalAccountDataCleaner.clearNotificationFeed() {
    NotificationFeedStore.clear(context)
}
