package com.fentatro.app.data.agent

import com.fentatro.app.data.auth.AuthSessionSnapshot

/**
 * Each suspend call carries the session snapshot the caller expects.
 */
interface AgentRepository {
    suspend fun loadWorkspace(
        request: AgentWorkspaceRequest,
        expectedSession: AuthSessionSnapshot,
    ): AgentWorkspace

    suspend fun performAction(
        eventId: String,
        action: AgentAction,
        expectedSession: AuthSessionSnapshot,
    ): AgentActionOutcome
}
