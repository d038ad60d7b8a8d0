/*
 * Models the test notification flow as idle, sending, done, or an error that carries its message.
 */
package com.fentatro.app.ui.settings

sealed interface TestNotificationState {
    data object Idle : TestNotificationState
    data object Sending : TestNotificationState
    data object Done : TestNotificationState
    data class Error(val message: String) : TestNotificationState
}
