/*
 * Holds one composable lambda, created once with the object, that draws a full-width loading
 * ActionStateCard as a lazy list item. Its title and subtitle text are fixed, and callers pass it
 * as the item's content.
 */
package com.fentatro.app.ui.brief

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.ActionStatePresentation

internal object ComposableSingletonsBriefScreenKt {

    // Loading placeholder item shown while the report is being assembled.
    val loadingReportCard: @Composable LazyItemScope.() -> Unit = {
        ActionStateCard(
            ActionStatePresentation(ActionStateKind.Loading, "Собираю отчёт", "Проверяю дела, письма и важные сигналы"),
            Modifier.fillMaxWidth(),
        )
    }
}
