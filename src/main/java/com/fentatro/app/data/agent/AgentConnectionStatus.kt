/*
 * Lists the connection states an agent integration can report.
 */
package com.fentatro.app.data.agent

enum class AgentConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    SYNCING,
    REAUTH_REQUIRED,
    UNAVAILABLE
}
