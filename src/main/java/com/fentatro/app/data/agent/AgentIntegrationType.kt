/*
 * Lists the kinds of service an integration can connect.
 */
package com.fentatro.app.data.agent

enum class AgentIntegrationType {
    TELECOM,
    MAIL,
    CALENDAR,
    HEALTH
}
