/*
 * Four string status constants: pending, accepted, declined, permanently declined.
 */
package com.fentatro.app.data.integrations

object IntegrationStatus {
    const val PENDING = "pending"
    const val ACCEPTED = "accepted"
    const val DECLINED = "declined"
    const val PERMANENTLY_DECLINED = "permanently_declined"
}
