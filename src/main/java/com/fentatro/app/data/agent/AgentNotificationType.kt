/*
 * Categories an agent notification can belong to, from critical alerts to integration status.
 */
package com.fentatro.app.data.agent

enum class AgentNotificationType {
    CRITICAL,
    RECOMMENDATION,
    DAILY_SUMMARY,
    INTEGRATION_STATUS,
}
