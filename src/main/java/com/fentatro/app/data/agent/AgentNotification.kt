/*
 * Immutable notification record with an optional event link plus deep link, route, priority,
 * timestamp and status.
 */
package com.fentatro.app.data.agent

import java.time.Instant

data class AgentNotification(
    val id: String,
    val type: AgentNotificationType,
    val eventId: String?,
    val deepLink: String,
    val destinationRoute: String,
    val priority: AgentPriority,
    val createdAt: Instant,
    val status: AgentNotificationStatus,
)
