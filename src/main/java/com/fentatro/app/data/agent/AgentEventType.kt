/*
 * Lists the kinds of event an agent can raise.
 */
package com.fentatro.app.data.agent

enum class AgentEventType {
    BALANCE,
    OUTAGE,
    IMPORTANT_MAIL,
    CALENDAR_MEETING,
    CALENDAR_CONFLICT,
    HEALTH_INSIGHT,
    SYNC_ERROR,
    RECOMMENDATION
}
