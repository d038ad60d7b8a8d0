package com.fentatro.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ShowTestNotificationJob(
    private val context: Context,

    private val testState: MutableState<TestNotificationState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure with a null message falls back to a fixed error text.
        testState.value = showTestNotification(context).fold(
            onSuccess = { TestNotificationState.Done },
            onFailure = {
                TestNotificationState.Error(it.message ?: "Не удалось показать уведомление")
            }
        )
        // Done or Error stays visible for two seconds, then the state returns to Idle.
        delay(2_000)
        testState.value = TestNotificationState.Idle
    }
}
