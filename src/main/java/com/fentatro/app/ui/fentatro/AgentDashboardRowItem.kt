/*
 * Renders one row of the agent dashboard grid inside a lazy list, placing each widget of the row
 * in a shell whose width weight follows its column span and wiring the shell's edit, drag, hide
 * and resize callbacks to caller-owned snapshot state. A drag runs in order: onDrag(true) sets
 * draggingWidget, onPreviewOrder rebuilds dragPreviewOrder as the pointer crosses other widgets,
 * onAutoScroll turns the pointer's closeness to the viewport edges into a scroll speed, and
 * onDrag(false) commits the preview through localOrder and onDashboardOrder before clearing the
 * drag state. Every row this instance renders reads and writes the same state objects, so a drag
 * in one row changes z-ordering and animation in the others. Measured sizes flow back out through
 * dashboardGridWidthPx and dashboardWidgetHeightsPx.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.agent.AgentWorkspace
import com.fentatro.app.data.news.NewsFeedStory
import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AgentDashboardRow
import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.domain.models.MailStatus

/**
 * Holds the row list, layout, shared drag and edit state and screen callbacks, so the lazy list
 * can call invoke once per row index without passing them again.
 */
internal class AgentDashboardRowItem(
    private val items: List<AgentDashboardRow>,
    private val dashboardPreviewShifts: Map<AgentDashboardWidget, DashboardPreviewShift>,
    private val dashboardGridWidthPx: MutableFloatState,
    private val editing: MutableState<Boolean>,
    private val suppressDashboardPlacementAnimations: MutableState<Boolean>,
    private val draggingWidget: MutableState<AgentDashboardWidget?>,
    private val dashboardLayout: AgentDashboardLayout,
    private val dashboardWidgetHeightsPx: SnapshotStateMap<AgentDashboardWidget, Float>,
    private val trackCoachAnchors: Boolean,
    private val visibleWidgets: List<AgentDashboardWidget>,
    private val windowGeometryStable: () -> Boolean,
    private val onCustomizeCoachAnchorChanged: (Rect?) -> Unit,
    private val onDashboardOrder: (List<AgentDashboardWidget>) -> Unit,
    private val autoScrollBottomInsetPx: Float,
    private val autoScrollEdgePx: Float,
    private val autoScrollMaxSpeedPx: Float,
    private val availableWidgets: List<AgentDashboardWidget>,
    private val onWidgetDimensions: (AgentDashboardWidget, Int?, Int?) -> Unit,
    private val onWidgetVisible: (AgentDashboardWidget, Boolean) -> Unit,
    private val editingWidget: MutableState<AgentDashboardWidget?>,
    private val openedWidget: MutableState<AgentDashboardWidget?>,
    private val localOrder: MutableState<List<AgentDashboardWidget>?>,
    private val dragPreviewOrder: MutableState<List<AgentDashboardWidget>?>,
    private val dragAutoScrollOffsetPx: MutableFloatState,
    private val dragAutoScrollSpeedPx: MutableFloatState,
    private val dashboardViewportBottomPx: MutableFloatState,
    private val dashboardViewportTopPx: MutableFloatState,
    private val state: FentatroUiState,
    private val workspace: AgentWorkspace,
    private val onRefresh: () -> Unit,
    private val onNewsRefresh: () -> Unit,
    private val onOpenNewsArticle: (NewsFeedStory) -> Unit,
    private val onWeatherDetails: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val mailStatus: MailStatus?,
    private val onManageMail: () -> Unit,
    private val onManageCalendar: () -> Unit,
    private val calendarSetupOpen: MutableState<Boolean>,
    private val onManageHealth: () -> Unit,
    private val onToggleSummary: () -> Unit,
    private val onMarkSummaryViewed: () -> Unit,
    private val onAction: (AgentEvent, AgentAction) -> Unit
) {
    // Draws the row at index, reading the shared state values so the row recomposes when any of
    // them change.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, because a list lookup throws otherwise.
        val row = items[index]
        // Each row writes its full measured width into the same dashboardGridWidthPx; placement
        // animation applies only while editing and not suppressed, so the reorder right after a
        // drop snaps into place instead of animating.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { dashboardGridWidthPx.floatValue = it.width.toFloat() }
                .then(if (editing.value && !suppressDashboardPlacementAnimations.value) with(scope) { Modifier.animateItem() } else Modifier)
                .zIndex(
                    when {
                        // The row holding the dragged widget gets the highest z so the dragged
                        // widget draws above neighbouring rows while it moves.
                        draggingWidget.value.let { it != null && it in row.widgets } -> 3f
                        // Rows whose widgets are shifting for a drag preview sit above still rows
                        // but below the dragged one, so shifted widgets are not hidden under the
                        // next row.
                        row.widgets.any { dashboardPreviewShifts.containsKey(it) } -> 1f
                        else -> 0f
                    }
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Widgets lay out left to right in the order the row stores them.
            row.widgets.forEach { widget ->
                val span = dashboardLayout.widthOf(widget)
                // A null shift means this widget is not moved by the current drag preview.
                val previewShift = dashboardPreviewShifts[widget]
                // A single-column widget gets weight 1 and any other span gets weight 2, so a wide
                // widget takes the whole row next to nothing, or two thirds beside a narrow one.
                Box(
                    modifier = Modifier
                        .weight(if (span.columnSpan == 1) 1f else 2f)
                        .onSizeChanged { dashboardWidgetHeightsPx[widget] = it.height.toFloat() }
                        .graphicsLayer {
                            if (previewShift != null) {
                                // Widgets shift by the preview offset while a drag reorders them.
                                translationX = previewShift.xPx
                                translationY = previewShift.yPx
                            }
                        }
                        .zIndex(if (draggingWidget.value == widget) 3f else 0f),
                    contentAlignment = Alignment.TopStart
                ) {
                    (Modifier.fillMaxWidth().then(
                        if (trackCoachAnchors && widget == visibleWidgets.firstOrNull()) Modifier.onGloballyPositioned(
                            CoachAnchorReporter(windowGeometryStable, onCustomizeCoachAnchorChanged)
                        ) else Modifier
                    )).let { widgetContentModifier ->
                        AgentDashboardWidgetShell(
                            modifier = widgetContentModifier,
                            widget = widget,
                            size = dashboardLayout.sizeOf(widget), width = span, compactWidth = span.columnSpan == 1, editing = editing.value, dragging = editingWidget.value == widget,
                            onOpen = { openedWidget.value = widget },
                            onEdit = { if (editing.value) editingWidget.value = if (editingWidget.value == widget) null else widget },
                            onDrop = {
                                if (editing.value) localOrder.value?.let { orderedWidgets -> onDashboardOrder(orderedWidgets) }
                                editingWidget.value = null
                                localOrder.value = null
                            },
                            onDrag = { dragging, _ ->
                                if (dragging) {
                                    // Starting a drag closes any open edit panel and turns
                                    // placement animations back on so other rows can animate while
                                    // the preview changes.
                                    editingWidget.value = null
                                    suppressDashboardPlacementAnimations.value = false
                                    draggingWidget.value = widget
                                } else {
                                    // On release, a preview order becomes the local order and is
                                    // saved only while still editing; with no preview, the order
                                    // stays as it was.
                                    dragPreviewOrder.value?.let { previewOrder ->
                                        localOrder.value = previewOrder
                                        if (editing.value) onDashboardOrder(previewOrder)
                                    }
                                    // The preview already shows the final placement, so the drop itself is not animated.
                                    suppressDashboardPlacementAnimations.value = true
                                    // All drag state is cleared, including the auto-scroll offset
                                    // and speed, so the next drag starts from zero.
                                    draggingWidget.value = null
                                    dragPreviewOrder.value = null
                                    dragAutoScrollOffsetPx.floatValue = 0f
                                    dragAutoScrollSpeedPx.floatValue = 0f
                                }
                            },
                            dragOffsetPx = if (draggingWidget.value == widget) dragAutoScrollOffsetPx.floatValue else 0f,
                            onAutoScroll = { pointerY ->
                                if (draggingWidget.value == widget) {
                                    // Only the dragged widget reports auto-scroll; the top trigger
                                    // band begins autoScrollEdgePx below the viewport top.
                                    val topEdge = dashboardViewportTopPx.floatValue + autoScrollEdgePx
                                    // The bottom band ends above the bottom inset, so the pointer
                                    // must pass the inset plus one edge width before scrolling
                                    // down.
                                    val bottomEdge = dashboardViewportBottomPx.floatValue - autoScrollBottomInsetPx - autoScrollEdgePx
                                    dragAutoScrollSpeedPx.floatValue = when {
                                        // Speed grows linearly with depth into the band and is
                                        // capped at the maximum: with viewport top 100, edge 80
                                        // and max 20, pointerY 140 gives topEdge 180, depth
                                        // fraction 0.5 and speed -10, scrolling up.
                                        pointerY < topEdge -> -autoScrollMaxSpeedPx * ((topEdge - pointerY) / autoScrollEdgePx).coerceIn(0f, 1f)
                                        // Downward speed is positive, and the fraction is clamped
                                        // to 1 once the pointer is past the band.
                                        pointerY > bottomEdge -> autoScrollMaxSpeedPx * ((pointerY - bottomEdge) / autoScrollEdgePx).coerceIn(0f, 1f)
                                        else -> 0f
                                    }
                                }
                            },
                            onPreviewOrder = { target, placeBefore ->
                                if (draggingWidget.value == widget && target != widget) {
                                    // The preview builds on the newest order on hand: the current
                                    // preview, then the committed local order, then the full
                                    // available list, with the dragged widget taken out first.
                                    val previewOrder = (dragPreviewOrder.value ?: localOrder.value ?: availableWidgets)
                                        .filter { it != widget }
                                        .toMutableList()
                                    // If the target is not in that order, nothing changes and the
                                    // earlier preview stays.
                                    val targetIndex = previewOrder.indexOf(target)
                                    if (targetIndex >= 0) {
                                        // For [A, B, C, D] with B dragged after D: removing B
                                        // gives [A, C, D], D sits at 2, so B goes in at 3, giving
                                        // [A, C, D, B].
                                        previewOrder.add(if (placeBefore) targetIndex else targetIndex + 1, widget)
                                        dragPreviewOrder.value = previewOrder
                                    }
                                }
                            },
                            onDimensions = { columns, rows -> onWidgetDimensions(widget, columns, rows) },
                            onWidgetVisible = {
                                if (editing.value) {
                                    // This callback passes false, so it only hides the widget, and
                                    // only in edit mode; its edit panel is closed along with it.
                                    onWidgetVisible(widget, false)
                                    editingWidget.value = null
                                }
                            }
                        ) { widgetSlotSize ->
                            DashboardWidgetContent(
                                widget = widget,
                                state = state,
                                workspace = workspace,
                                mailStatus = mailStatus,
                                widgetSlotSize = widgetSlotSize,
                                onRefresh = onRefresh,
                                onOpenNewsArticle = onOpenNewsArticle,
                                onWeatherDetails = onWeatherDetails,
                                onOpenProfile = onOpenProfile,
                                onManageMail = onManageMail,
                                onManageCalendar = onManageCalendar,
                                calendarSetupOpen = calendarSetupOpen.value,
                                onCalendarSetupClosed = { calendarSetupOpen.value = false },
                                onManageHealth = onManageHealth,
                                onNewsRefresh = onNewsRefresh,
                                onToggleSummary = onToggleSummary,
                                onMarkSummaryViewed = onMarkSummaryViewed,
                                onAction = onAction,
                                onDetails = { openedWidget.value = widget }
                            )
                        }
                    }
                }
            }
            // A lone single-column widget keeps its width by filling the other column with empty space.
            if (row.widgets.size == 1 && dashboardLayout.widthOf(row.widgets.first()).columnSpan == 1) {
                // A weight-1 spacer next to the weight-1 widget keeps the widget at half the row
                // instead of stretching across it.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
