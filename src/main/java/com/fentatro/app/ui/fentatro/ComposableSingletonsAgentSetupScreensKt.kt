package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each header is stored once when the object is first loaded, so every list using it gets the same
 * lambda instance instead of a new one each composition.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAgentSetupScreensKt {
    internal val `lambda$-457885114`: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("По сервисам")
    }

    internal val `lambda$-633007416`: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Тихие часы")
    }

    internal val `lambda$-107640510`: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Автоматические действия")
    }

    internal val `lambda$-282762812`: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Уведомления")
    }

    internal val `lambda$67481792`: @Composable LazyItemScope.() -> Unit = {
        AgentSectionTitle("Приветствие рабочего стола")
    }

    internal val `lambda$72926293`: @Composable LazyItemScope.() -> Unit = {
        SetupPrivacyNote()
    }
}
