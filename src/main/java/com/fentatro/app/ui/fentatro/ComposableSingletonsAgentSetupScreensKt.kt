/*
 * Keeps one shared instance of each list-item composable for the agent setup screens, so every use
 * gets the same lambda object instead of a new one. Each value has the item-content shape of a
 * lazy list: five put a fixed Russian section caption into AgentSectionTitle, and the last renders
 * SetupPrivacyNote.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAgentSetupScreensKt {
    /**
     * The LazyItemScope receiver lets this value be passed straight as the content of a lazy list
     * item. Its body takes no state, so the one shared instance is enough.
     */
    internal val servicesHeader: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("По сервисам")
    }

    internal val quietHoursHeader: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Тихие часы")
    }

    internal val automaticActionsHeader: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Автоматические действия")
    }

    internal val notificationsHeader: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Уведомления")
    }

    internal val desktopGreetingHeader: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Приветствие рабочего стола")
    }

    /**
     * The privacy note uses the same item-content shape as the headers, so it can sit in the same
     * lazy list as one more item.
     */
    internal val privacyNoteItem: @Composable LazyItemScope.() -> Unit = {
        SetupPrivacyNote()
    }
}
