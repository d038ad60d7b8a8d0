/*
 * Composable slot that draws one dashboard widget's content at a size and width chosen by each
 * caller. It takes the widget, UI state, workspace and handlers when built, and each call passes
 * them unchanged to AgentDashboardWidgetContent together with the requested size and width. Two
 * handlers are made here instead of being passed in. Opening the news feed sets the opened widget
 * to NEWS in shared state, and managing calendar availability sets the calendar setup flag to
 * true.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.agent.AgentWorkspace
import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth
import com.fentatro.app.domain.models.MailStatus

internal class WidgetPreviewSlot(
    private val widget: AgentDashboardWidget,
    private val state: FentatroUiState,
    private val workspace: AgentWorkspace,
    private val onRefresh: () -> Unit,
    private val onNewsRefresh: () -> Unit,
    private val onOpenNewsArticle: (String) -> Unit,
    private val onWeatherDetails: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val mailStatus: MailStatus,
    private val onManageMail: () -> Unit,
    private val onManageCalendar: () -> Unit,
    private val calendarSetupOpen: MutableState<Boolean>,
    private val onManageHealth: () -> Unit,
    private val onToggleSummary: () -> Unit,
    private val onMarkSummaryViewed: () -> Unit,
    private val onAction: (AgentEvent, AgentAction) -> Unit,
    private val openedWidget: MutableState<AgentDashboardWidget?>,
) {
    /**
     * This must run inside composition because it calls remember to keep the two local handlers
     * stable across recompositions.
     */
    @Composable
    operator fun invoke(previewSize: AgentWidgetSize, previewWidth: AgentWidgetWidth) {
        // The news-feed lambda is remembered without keys, so it stays the one built on first
        // composition. The availability lambda is keyed on calendarSetupOpen and is rebuilt when a
        // different state object is passed.
        AgentDashboardWidgetContent(
            widget = widget,
            size = previewSize,
            width = previewWidth,
            state = state,
            workspace = workspace,
            onRefresh = onRefresh,
            onNewsRefresh = onNewsRefresh,
            onOpenNewsArticle = onOpenNewsArticle,
            onOpenNewsFeed = remember { { openedWidget.value = AgentDashboardWidget.NEWS } },
            onOpenWeatherDetails = onWeatherDetails,
            onOpenProfile = onOpenProfile,
            mailStatus = mailStatus,
            onManageMail = onManageMail,
            onManageCalendar = onManageCalendar,
            onManageCalendarAvailability = remember(calendarSetupOpen) { { calendarSetupOpen.value = true } },
            onManageHealth = onManageHealth,
            onToggleSummary = onToggleSummary,
            onMarkSummaryViewed = onMarkSummaryViewed,
            onActionSelected = onAction,
        )
    }
}
