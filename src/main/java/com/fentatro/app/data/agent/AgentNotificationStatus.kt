/*
 * The states a notification can be in: new, read or dismissed.
 */
package com.fentatro.app.data.agent

enum class AgentNotificationStatus {
    NEW,
    READ,
    DISMISSED,
}
