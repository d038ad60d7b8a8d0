/*
 * Three styles for an action; AgentAction defaults to SECONDARY.
 */
package com.fentatro.app.data.agent

enum class AgentActionStyle {
    PRIMARY,
    SECONDARY,
    DESTRUCTIVE
}
