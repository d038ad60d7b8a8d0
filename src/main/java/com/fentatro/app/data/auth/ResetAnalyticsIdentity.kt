/*
 * Resets the AnalyticsService identity; unlike its neighbours this is not a
 * LocalAccountDataCleaner extension.
 */
package com.fentatro.app.data.auth

import com.fentatro.app.analytics.AnalyticsService

internal suspend fun resetAnalyticsIdentity() {
    AnalyticsService.resetIdentity()
}
