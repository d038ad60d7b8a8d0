/*
 * Lists the ten kinds of action an AgentAction can carry.
 */
package com.fentatro.app.data.agent

enum class AgentActionKind {
    PAY,
    VIEW_DETAILS,
    VIEW_MAIL,
    OPEN_BRIEF,
    CHANGE_SCHEDULE,
    VIEW_HEALTH,
    DISCUSS,
    RETRY_SYNC,
    STOP,
    ARCHIVE
}
