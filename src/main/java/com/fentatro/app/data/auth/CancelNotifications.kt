/*
 * Cancels every notification the app has posted, using the cleaner's context.
 */
package com.fentatro.app.data.auth

import androidx.core.app.NotificationManagerCompat

internal fun LocalAccountDataCleaner.cancelNotifications() {
    NotificationManagerCompat.from(context).cancelAll()
}
