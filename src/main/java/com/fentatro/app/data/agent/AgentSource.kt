/*
 * The origins an agent item can be attributed to, from telecom and mail through to system.
 */
package com.fentatro.app.data.agent

enum class AgentSource {
    TELECOM,
    MAIL,
    CALENDAR,
    HEALTH,
    DOCUMENTS,
    SMART_HOME,
    SYSTEM,
}
