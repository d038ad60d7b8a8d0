/*
 * Priority levels with numeric weights; prioritySorted puts higher weights first, so CRITICAL
 * leads.
 */
package com.fentatro.app.data.agent

enum class AgentPriority(val weight: Int) {
    CRITICAL(4),
    HIGH(3),
    MEDIUM(2),
    LOW(1),
}
