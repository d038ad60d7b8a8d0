/*
 * Lists the lifecycle states an agent event can be in.
 */
package com.fentatro.app.data.agent

enum class AgentEventStatus {
    NEW,
    IN_PROGRESS,
    WAITING_FOR_USER,
    RESOLVED,
    DISMISSED
}
