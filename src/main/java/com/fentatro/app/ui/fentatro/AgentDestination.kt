/*
 * Two file-private destinations that no code outside this file can reference.
 */
package com.fentatro.app.ui.fentatro

private enum class AgentDestination {
    HOME,
    SETTINGS,
}
