/*
 * Flags for whether a push is kept in the feed and shown.
 */
package com.fentatro.app.push

internal data class PushNotificationPolicy(
    val storeInFeed: Boolean,
    val showSystemNotification: Boolean,
)
