/*
 * Builds the agent dashboard tab from one view model. The screen collects the state and one-shot
 * events, and runs polling only while the tab is started. It lays out a lazy list: greeting, audio
 * brief, loop cover, optional error, the visible widgets, an add-widget list, attention events and
 * the quiet-hours row. Widget reordering keeps editing flags and two orders in remembered states
 * shared by the frame's gesture handlers and the action objects. The saved layout is only written
 * through the view model. Each widget's body comes from AgentDashboardWidgetContent, which picks a
 * card per widget from the state; DashboardWidgetContent adapts a second call shape onto it. The
 * news reader and a confirmation dialog sit on top of the list.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.agent.AgentWorkspace
import com.fentatro.app.data.news.NewsFeedStory
import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth
import com.fentatro.app.domain.models.MailStatus
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The "Ермолай" tab: greeting, brief audio, loop cover, the dashboard widgets in the saved order
 * and the hub feed cards. Hidden widgets are added from "Добавить виджет"; a long press on a widget
 * edits it (order, size, hiding). Events from the view model are routed to the navigation callbacks.
 */
@Composable
fun FentatroScreen(
    onOpenSession: (String) -> Unit,
    onOpenBrief: () -> Unit,
    onOpenAlerts: () -> Unit,
    onOpenLoops: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenChatPreset: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenAgentChat: (AgentChatContext) -> Unit,
    bottomBarVisible: Boolean,
    windowGeometryStable: () -> Boolean,
    viewModel: FentatroViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop being read while the screen is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered, so a snackbar being shown survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Non-null means the confirmation dialog is shown. A ConfirmAction event sets it; either
    // dialog button or a dismiss clears it.
    var confirmation by remember { mutableStateOf<AgentUiEvent.ConfirmAction?>(null) }

    // Automatic refreshes run only while the tab is at least started.
    LaunchedEffect(viewModel, lifecycleOwner) {
        // repeatOnLifecycle cancels pollWhileVisible when the lifecycle drops below STARTED and
        // calls it again from the start each time the lifecycle returns to STARTED.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.pollWhileVisible()
        }
    }
    // Keyed on the view model, so one collector runs for as long as the same view model is shown.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are launched
        // separately and later events are still handled meanwhile. Every other event is handled at
        // once.
        viewModel.events.collect { event ->
            when (event) {
                is AgentUiEvent.Message -> scope.launch { snackbarHostState.showSnackbar(event.text) }
                is AgentUiEvent.OpenSession -> onOpenSession(event.sessionId)
                is AgentUiEvent.OpenChat -> onOpenAgentChat(event.context)
                is AgentUiEvent.ShowDetails -> onOpenAgentChat(event.event.chatContext)
                is AgentUiEvent.ConfirmAction -> confirmation = event
                AgentUiEvent.OpenLoops -> onOpenLoops()
                AgentUiEvent.OpenBrief -> onOpenBrief()
                // Reminder events go to the alerts destination.
                AgentUiEvent.OpenReminders -> onOpenAlerts()
            }
        }
    }

    // Until preferences load, the default layout decides order, sizes and hidden widgets.
    val layout = state.preferences?.dashboardLayout ?: AgentDashboardLayout.default
    // Editing is focused on one widget: a long press (or a drag) starts it there, "Готово" commits
    // the local order, "Скрыть" hides the widget and ends it.
    val editing = remember { mutableStateOf(false) }
    // Only the widget stored here shows edit controls, even while the editing flag is set.
    val editingWidget = remember { mutableStateOf<AgentDashboardWidget?>(null) }
    // Non-null while a long-press drag is in progress. It switches the list to dragPreviewOrder.
    val draggingWidget = remember { mutableStateOf<AgentDashboardWidget?>(null) }
    // The order being edited, committed only through the order action. Its initial value is taken
    // once, so the effect below keeps it in step with the saved order.
    val localOrder = remember { mutableStateOf(layout.order) }
    val dragPreviewOrder = remember { mutableStateOf(layout.order) }
    // Drag auto-scroll offset and speed in pixels. They are handed to the drag state action
    // together with the other states.
    val dragAutoScrollOffsetPx = remember { mutableFloatStateOf(0f) }
    val dragAutoScrollSpeedPx = remember { mutableFloatStateOf(0f) }
    // When true, items skip the placement animation even while editing.
    val suppressPlacementAnimations = remember { mutableStateOf(false) }
    var addingWidgets by remember { mutableStateOf(false) }
    // Outside editing the local order follows the saved one.
    LaunchedEffect(layout.order, editing.value) {
        // While editing, saved-order changes are ignored so they do not overwrite a local reorder.
        // Once editing ends, the saved order replaces the local one.
        if (!editing.value) localOrder.value = layout.order
    }
    // Remembered per view model, so the same action instances reach every recomposition.
    val onDashboardOrder = remember(viewModel) { SetDashboardOrderAction(viewModel) }
    val onWidgetVisible = remember(viewModel) { SetDashboardWidgetVisibleAction(viewModel) }
    val onWidgetDimensions = remember(viewModel) { SetDashboardWidgetDimensionsAction(viewModel) }
    // While a widget is dragged, the preview order is shown instead of the local one.
    val shownOrder = if (draggingWidget.value != null) dragPreviewOrder.value else localOrder.value
    // For example, with order [WEATHER, NEWS, MAIL] and NEWS hidden, the list shows WEATHER and
    // MAIL, and the add list offers NEWS. Hidden widgets are taken from the saved order, not the
    // local one.
    val widgets = shownOrder.filter { it !in layout.hidden }
    val hiddenWidgets = layout.order.filter { it in layout.hidden }
    val workspace = state.workspace
    Box(Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The larger bottom padding keeps the last item clear of the bottom bar when it is
            // visible.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = if (bottomBarVisible) 120.dp else 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The fixed items have constant keys, so the list keeps their state when widgets
                // above or below change.
                item(key = "greeting") {
                    if (workspace == null) AgentGreetingSkeleton() else AgentGreeting(workspace)
                }
                item(key = "brief-audio") { BriefAudioButton() }
                item(key = "loop-cover") { LoopCoverCard() }
                // The error card appears only when the state carries a message. Its button retries
                // through the same refresh as pull-to-refresh.
                state.errorMessage?.let { message ->
                    item(key = "error") {
                        AgentCalmState(message, actionLabel = "Повторить", onAction = viewModel::refresh)
                    }
                }
                // Keys come from each widget's storage value, so a reorder moves an existing item
                // instead of rebuilding it. animateItem relies on these keys to animate the move.
                items(widgets, key = { it.storageValue }) { widget ->
                    DashboardWidgetFrame(
                        modifier = if (editing.value && !suppressPlacementAnimations.value) {
                            // Placement changes animate only while editing and while animations
                            // are not suppressed.
                            Modifier.animateItem()
                        } else {
                            Modifier
                        },
                        size = layout.sizeOf(widget),
                        width = layout.widthOf(widget),
                        editing = editing.value && editingWidget.value == widget,
                        onDragStateChange = DashboardDragStateChange(
                            widget,
                            onDashboardOrder,
                            editing,
                            editingWidget,
                            draggingWidget,
                            localOrder,
                            dragPreviewOrder,
                            dragAutoScrollOffsetPx,
                            suppressPlacementAnimations,
                            dragAutoScrollSpeedPx,
                        ),
                        onMove = DashboardMoveAction(
                            widget,
                            layout.order,
                            layout,
                            draggingWidget,
                            dragPreviewOrder,
                            localOrder,
                        ),
                        onResize = DashboardResizeHandler(onWidgetDimensions, widget),
                        onHide = DashboardEditDismiss(onWidgetVisible, widget, editing, editingWidget),
                        onDone = FinishEditingWidget(onDashboardOrder, editing, editingWidget, localOrder),
                    ) {
                        // Each frame draws its widget's body with the widget's own size and width
                        // from the saved layout.
                        AgentDashboardWidgetContent(
                            widget = widget,
                            size = layout.sizeOf(widget),
                            width = layout.widthOf(widget),
                            state = state,
                            workspace = workspace,
                            onRefresh = viewModel::refresh,
                            onNewsRefresh = { viewModel.refreshNews() },
                            onOpenNewsArticle = { url ->
                                state.news?.stories?.firstOrNull { it.url == url }?.let(viewModel::openNewsArticle)
                            },
                            onOpenNewsFeed = { viewModel.refreshNews(force = false) },
                            onOpenWeatherDetails = viewModel::openWeatherDetails,
                            onOpenProfile = onOpenSettings,
                            mailStatus = state.mailStatus,
                            onManageMail = onOpenAccount,
                            onManageCalendar = onOpenCalendar,
                            onManageCalendarAvailability = onOpenCalendar,
                            onManageHealth = onOpenAccount,
                            onToggleSummary = viewModel::toggleSummaryExpanded,
                            onMarkSummaryViewed = viewModel::markSummaryViewed,
                            onActionSelected = viewModel::performAction,
                        )
                    }
                }
                // The add button appears only when some widget is hidden. It toggles the list of
                // hidden widgets below it.
                if (hiddenWidgets.isNotEmpty()) {
                    item(key = "add-widgets") {
                        TextButton(onClick = { addingWidgets = !addingWidgets }) { Text("Добавить виджет") }
                    }
                }
                if (addingWidgets) {
                    // Hidden entries get a "hidden-" key prefix, so they never share a key with
                    // the visible item of the same widget.
                    items(hiddenWidgets, key = { "hidden-" + it.storageValue }) { widget ->
                        // The shown widget opens for editing, so its size can be chosen at once.
                        val add = {
                            addingWidgets = false
                            onWidgetVisible(widget, true)
                            StartEditingWidget(widget, editing, editingWidget)()
                        }
                        // The whole card and its button run the same add action.
                        WidgetCard(title = widget.dashboardTitle(), onClick = add) {
                            TextButton(onClick = add) { Text("Добавить") }
                        }
                    }
                }
                // With no workspace yet, a skeleton card appears only while loading; otherwise
                // this part of the list stays empty.
                if (workspace != null) {
                    if (workspace.attentionEvents.isEmpty()) {
                        item(key = "calm") {
                            // The server's calm message is preferred; the fixed sentence is shown
                            // when it sends none.
                            AgentCalmState(workspace.calmMessage ?: "Сервер пока не передал новых событий.")
                        }
                    }
                    // Event keys are prefixed with "event-" to keep them apart from widget and
                    // fixed keys.
                    items(workspace.attentionEvents, key = { "event-" + it.id }) { event ->
                        AgentEventCard(
                            event = event,
                            account = null,
                            onAction = { action -> viewModel.performAction(event, action) },
                        )
                    }
                } else if (state.loading) {
                    item(key = "loading") { SkeletonCard(AgentWidgetSize.REGULAR, Modifier.fillMaxWidth()) }
                }
                // The quiet-hours title and row appear only after preferences have loaded, and
                // every change goes to setQuietHours.
                state.preferences?.let { preferences ->
                    item(key = "quiet-hours-title", content = ComposableSingletonsAgentSetupScreensKt.quietHoursHeader)
                    item(key = "quiet-hours") { AgentQuietHoursRow(preferences, viewModel::setQuietHours) }
                }
            }
        }
        // The snackbar is lifted higher while the bottom bar is visible, matching the list's
        // larger bottom padding.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (bottomBarVisible) 96.dp else 16.dp),
        )
    }

    // The reader is shown while the state holds an article. For "Discuss", it joins title, quote
    // and URL with blank lines and skips any that are null. For example, with no quote the preset
    // text is the title, a blank line, then the URL.
    state.newsArticle?.let { reader ->
        NewsArticleReaderSheet(
            story = reader.story,
            article = reader.article,
            loading = reader.loading,
            error = reader.error,
            onDismiss = viewModel::closeNewsArticle,
            onRetry = viewModel::retryNewsArticle,
            onDiscuss = { quote ->
                onOpenChatPreset(
                    listOfNotNull(reader.story.title, quote, reader.story.url).joinToString("\n\n"),
                )
            },
            onOpenSource = { url -> uriHandler.openUri(url) },
        )
    }

    // Confirming clears the dialog before calling confirmAction, so it closes even if the call
    // posts new events.
    confirmation?.let { pending ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = { Text(pending.action.label) },
            text = { Text(pending.event.title) },
            confirmButton = {
                TextButton(onClick = {
                    confirmation = null
                    viewModel.confirmAction(pending.event, pending.action)
                }) { Text("Подтвердить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * One dashboard widget drawn from the screen state. Widgets without data show a short hint or a
 * connect action instead of an empty card.
 */
@Composable
internal fun AgentDashboardWidgetContent(
    widget: AgentDashboardWidget,
    size: AgentWidgetSize,
    width: AgentWidgetWidth,
    state: FentatroUiState,
    workspace: AgentWorkspace?,
    onRefresh: () -> Unit,
    onNewsRefresh: () -> Unit,
    onOpenNewsArticle: (String) -> Unit,
    onOpenNewsFeed: () -> Unit,
    onOpenWeatherDetails: () -> Unit,
    onOpenProfile: () -> Unit,
    mailStatus: MailStatus?,
    onManageMail: () -> Unit,
    onManageCalendar: () -> Unit,
    onManageCalendarAvailability: () -> Unit,
    onManageHealth: () -> Unit,
    onToggleSummary: () -> Unit,
    onMarkSummaryViewed: () -> Unit,
    onActionSelected: (AgentEvent, AgentAction) -> Unit,
) {
    // Compact means the widget spans one column. Only the currency card uses it.
    val compact = width.columnSpan == 1
    // Every widget kind has a branch, so a new kind needs a card here before the code compiles.
    when (widget) {
        AgentDashboardWidget.WEATHER -> WeatherWidget(state, onOpenWeatherDetails, onOpenProfile)
        AgentDashboardWidget.CURRENCY -> CurrencyDashboardWidget(
            snapshot = state.currency,
            isLoading = state.currencyLoading,
            error = state.currencyError,
            size = size,
            compact = compact,
            onRefresh = onRefresh,
        )
        AgentDashboardWidget.NEWS -> NewsWidget(state, size, onOpenNewsArticle, onNewsRefresh, onOpenNewsFeed)
        AgentDashboardWidget.HEALTH -> HealthSummaryCard(
            state = state.healthAccessState,
            snapshot = state.healthSnapshot,
            onRequestPermission = onManageHealth,
            onInstallHealthConnect = onManageHealth,
            isLoading = state.healthLoading,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxWidth(),
        )
        AgentDashboardWidget.CALENDAR -> CalendarWidget(state, size, onManageCalendar, onManageCalendarAvailability)
        // Nothing is drawn when there is no workspace or no absence summary.
        AgentDashboardWidget.ABSENCE_SUMMARY -> workspace?.absenceSummary?.let { summary ->
            WidgetCard(title = summary.title, onClick = {
                // Marking viewed collapses the summary, so it runs before the toggle opens it.
                if (!state.summaryViewedThisSession) onMarkSummaryViewed()
                onToggleSummary()
            }) {
                WidgetText(summary.shortText)
                // The details show only while the summary is expanded.
                if (state.summaryExpanded) summary.details.forEach { WidgetText("• $it") }
            }
        }
        // Mail counts as disconnected only when its status says so explicitly. A missing status
        // shows "no new mail" and no connect button.
        AgentDashboardWidget.MAIL -> SourceEventsWidget(
            title = "Почта",
            events = workspace.eventsFrom(AgentSource.MAIL),
            emptyText = if (mailStatus?.connected == false) "Почта не подключена" else "Новых писем нет",
            actionLabel = if (mailStatus?.connected == false) "Подключить" else null,
            onAction = onManageMail,
            onActionSelected = onActionSelected,
        )
        // Telecom events have no extra action. Its empty state is only a hint.
        AgentDashboardWidget.TELECOM -> SourceEventsWidget(
            title = "Связь",
            events = workspace.eventsFrom(AgentSource.TELECOM),
            emptyText = "Нет событий по связи",
            actionLabel = null,
            onAction = {},
            onActionSelected = onActionSelected,
        )
        AgentDashboardWidget.OTHER_SERVICES -> SourceEventsWidget(
            title = "Другие сервисы",
            events = workspace?.integrationEvents.orEmpty().filter {
                it.source != AgentSource.MAIL && it.source != AgentSource.TELECOM
            },
            emptyText = "Нет событий от сервисов",
            actionLabel = null,
            onAction = {},
            onActionSelected = onActionSelected,
        )
    }
}

/**
 * A missing workspace gives an empty list, so source widgets show their empty state.
 */
private fun AgentWorkspace?.eventsFrom(source: AgentSource): List<AgentEvent> =
    this?.integrationEvents.orEmpty().filter { it.source == source }

/**
 * The older call shape of [AgentDashboardWidgetContent], used by the dashboard row.
 */
@Composable
internal fun DashboardWidgetContent(
    widget: AgentDashboardWidget,
    state: FentatroUiState,
    workspace: AgentWorkspace,
    mailStatus: MailStatus?,
    widgetSlotSize: AgentWidgetSize,
    onRefresh: () -> Unit,
    onOpenNewsArticle: (NewsFeedStory) -> Unit,
    onWeatherDetails: () -> Unit,
    onOpenProfile: () -> Unit,
    onManageMail: () -> Unit,
    onManageCalendar: () -> Unit,
    calendarSetupOpen: Boolean,
    onCalendarSetupClosed: () -> Unit,
    onManageHealth: () -> Unit,
    onNewsRefresh: () -> Unit,
    onToggleSummary: () -> Unit,
    onMarkSummaryViewed: () -> Unit,
    onAction: (AgentEvent, AgentAction) -> Unit,
    onDetails: () -> Unit,
) {
    // Without preferences the width falls back to FULL. News URLs are turned back into stories by
    // taking the first one with the same URL; an unknown URL does nothing. While calendar setup is
    // open, the availability action closes it instead of opening calendar management.
    AgentDashboardWidgetContent(
        widget = widget,
        size = widgetSlotSize,
        width = state.preferences?.dashboardLayout?.widthOf(widget) ?: AgentWidgetWidth.FULL,
        state = state,
        workspace = workspace,
        onRefresh = onRefresh,
        onNewsRefresh = onNewsRefresh,
        onOpenNewsArticle = { url -> state.news?.stories?.firstOrNull { it.url == url }?.let(onOpenNewsArticle) },
        onOpenNewsFeed = onDetails,
        onOpenWeatherDetails = onWeatherDetails,
        onOpenProfile = onOpenProfile,
        mailStatus = mailStatus,
        onManageMail = onManageMail,
        onManageCalendar = onManageCalendar,
        onManageCalendarAvailability = if (calendarSetupOpen) onCalendarSetupClosed else onManageCalendar,
        onManageHealth = onManageHealth,
        onToggleSummary = onToggleSummary,
        onMarkSummaryViewed = onMarkSummaryViewed,
        onActionSelected = onAction,
    )
}

/**
 * Frame of one dashboard widget. A tap opens the widget, or selects it while the dashboard is being
 * edited; in edit mode the widget can also be hidden.
 */
@Composable
internal fun AgentDashboardWidgetShell(
    modifier: Modifier,
    widget: AgentDashboardWidget,
    size: AgentWidgetSize,
    width: AgentWidgetWidth,
    compactWidth: Boolean,
    editing: Boolean,
    dragging: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDrop: () -> Unit,
    onDrag: (Boolean, Float) -> Unit,
    dragOffsetPx: Float,
    onAutoScroll: (Float) -> Unit,
    onPreviewOrder: (AgentDashboardWidget, Boolean) -> Unit,
    onDimensions: (Int?, Int?) -> Unit,
    onWidgetVisible: () -> Unit,
    content: @Composable (AgentWidgetSize) -> Unit,
) {
    // The same tap means select while editing and open otherwise.
    Column(
        modifier = modifier.clickable(onClick = if (editing) onEdit else onOpen),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        content(size)
        // "Скрыть" and "Готово" appear only while the widget is both in editing and being dragged.
        if (editing && dragging) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onWidgetVisible) { Text("Скрыть") }
                TextButton(onClick = onDrop) { Text("Готово") }
            }
        }
    }
}

/**
 * A dashboard widget in its chosen width. A long press starts editing it and a drag moves it a slot
 * for each of its heights travelled; while it is being edited, its controls below move it, size it,
 * hide it or finish editing.
 */
@Composable
private fun DashboardWidgetFrame(
    modifier: Modifier,
    size: AgentWidgetSize,
    width: AgentWidgetWidth,
    editing: Boolean,
    onDragStateChange: (Boolean, Boolean) -> Unit,
    onMove: (Int, Boolean) -> Boolean,
    onResize: (AgentWidgetSize, AgentWidgetWidth) -> Unit,
    onHide: () -> Unit,
    onDone: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The gesture outlives recompositions, so it reads the newest callbacks.
    val dragStateChange by rememberUpdatedState(onDragStateChange)
    val move by rememberUpdatedState(onMove)
    // The frame moves in the list while it is dragged, so the finger is followed on the screen.
    val topInRoot = remember { floatArrayOf(0f) }
    // A long press held still starts editing; its lift is kept from the widget, so its tap doesn't fire.
    val heldStill = remember { booleanArrayOf(false) }
    // The frame takes its width as a fraction of the row. After each layout it stores its top in
    // root coordinates; the plain array is written without triggering recomposition.
    Column(
        modifier = modifier
            .fillMaxWidth(width.fraction)
            .onGloballyPositioned { topInRoot[0] = it.positionInRoot().y }
            .pointerInput(Unit) {
                // startY is in root coordinates. Positions inside the frame shift as the frame
                // itself moves in the list, so adding topInRoot keeps the finger's travel measured
                // on the screen. step is the frame's own height, kept at least 1 so the division
                // cannot be by zero. moved counts the slots already applied.
                var startY = 0f
                var step = 1f
                var moved = 0
                // Drag end and drag cancel both report false; only a cancel sets the second flag.
                // In onDrag, the slot count truncates toward zero. With a 200 px height, 450 px of
                // travel gives 2 slots and two move(1) calls. Going back to 150 px gives 0 slots
                // and two move(-1) calls. Each loop stops early when move returns false.
                detectDragGesturesAfterLongPress(
                    onDragStart = { offset ->
                        startY = offset.y + topInRoot[0]
                        step = this@pointerInput.size.height.toFloat().coerceAtLeast(1f)
                        moved = 0
                        heldStill[0] = true
                        dragStateChange(true, false)
                    },
                    onDragEnd = { dragStateChange(false, false) },
                    onDragCancel = { dragStateChange(false, true) },
                    onDrag = { change, _ ->
                        heldStill[0] = false
                        change.consume()
                        // One slot for each of its own heights the finger has travelled.
                        val slots = ((change.position.y + topInRoot[0] - startY) / step).toInt()
                        while (moved < slots && move(1, false)) moved++
                        while (moved > slots && move(-1, false)) moved--
                    },
                )
            }
            .pointerInput(Unit) {
                // This watcher sees events in the Initial pass, before the widget's own click
                // handling. A new press clears the held flag. An all-pointers lift after a still
                // long press is consumed, so the widget's tap handler does not see it.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.changes.any { it.changedToDown() }) heldStill[0] = false
                        if (heldStill[0] && event.changes.all { it.changedToUp() }) event.changes.forEach { it.consume() }
                    }
                }
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        content()
        // Edit controls show only on the frame that was told it is being edited.
        if (editing) {
            val colors = LocalErmColors.current
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each arrow moves the widget one slot through the same move action used by
                // dragging.
                IconButton(onClick = { move(-1, false) }) {
                    Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = "Выше", tint = colors.ink)
                }
                IconButton(onClick = { move(1, false) }) {
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Ниже", tint = colors.ink)
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onHide) { Text("Скрыть") }
                TextButton(onClick = onDone) { Text("Готово") }
            }
            Text("Высота", color = colors.inkMute, fontSize = 11.sp)
            // Choosing a height keeps the current width, and choosing a width keeps the current
            // height, because onResize always receives both.
            ChoiceRow(AgentWidgetSize.entries, size, ::widgetSizeLabel) { onResize(it, width) }
            Text("Ширина", color = colors.inkMute, fontSize = 11.sp)
            ChoiceRow(AgentWidgetWidth.entries, width, ::widgetWidthLabel) { onResize(size, it) }
        }
    }
}

/**
 * The widget's name in the list of widgets that can be added.
 */
private fun AgentDashboardWidget.dashboardTitle(): String = when (this) {
    AgentDashboardWidget.WEATHER -> "Погода"
    AgentDashboardWidget.CURRENCY -> "Курсы валют"
    AgentDashboardWidget.NEWS -> "Новости"
    AgentDashboardWidget.HEALTH -> "Здоровье"
    AgentDashboardWidget.ABSENCE_SUMMARY -> "Пока тебя не было"
    AgentDashboardWidget.MAIL -> "Почта"
    AgentDashboardWidget.CALENDAR -> "Календарь"
    AgentDashboardWidget.TELECOM -> "Связь"
    AgentDashboardWidget.OTHER_SERVICES -> "Другие сервисы"
}

@Composable
private fun AgentGreeting(workspace: AgentWorkspace) {
    val colors = LocalErmColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(workspace.greeting, color = colors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        AssistantLine(workspace.presenceLine)
    }
}

/**
 * Two chip-colored bars stand in for the greeting and the presence line until the workspace
 * arrives.
 */
@Composable
internal fun AgentGreetingSkeleton() {
    val colors = LocalErmColors.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier
                .fillMaxWidth(0.6f)
                .height(26.dp)
                .background(colors.chip, RoundedCornerShape(8.dp)),
        )
        Box(
            Modifier
                .fillMaxWidth(0.85f)
                .height(16.dp)
                .background(colors.chip, RoundedCornerShape(8.dp)),
        )
    }
}

/**
 * A titleless card with a message. The button appears only when a label is given.
 */
@Composable
internal fun AgentCalmState(
    message: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    WidgetCard(title = null) {
        WidgetText(message)
        if (actionLabel != null) TextButton(onClick = onAction) { Text(actionLabel) }
    }
}

/**
 * The placeholder heights follow the widget size: 96, 150 or 220 dp.
 */
@Composable
internal fun SkeletonCard(size: AgentWidgetSize, modifier: Modifier = Modifier) {
    val colors = LocalErmColors.current
    Box(
        modifier
            .height(
                when (size) {
                    AgentWidgetSize.COMPACT -> 96.dp
                    AgentWidgetSize.REGULAR -> 150.dp
                    AgentWidgetSize.EXPANDED -> 220.dp
                },
            )
            .background(colors.chip, RoundedCornerShape(24.dp)),
    )
}

/**
 * The card is clickable only when onClick is given, and it draws a title only when one is passed.
 */
@Composable
private fun WidgetCard(
    title: String?,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.line, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (title != null) {
            Text(title, color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * By default text is not line-limited. The ellipsis only matters when a caller sets maxLines.
 */
@Composable
private fun WidgetText(text: String, maxLines: Int = Int.MAX_VALUE) {
    Text(
        text,
        color = LocalErmColors.current.inkSoft,
        fontSize = 14.sp,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun WeatherWidget(
    state: FentatroUiState,
    onOpenWeatherDetails: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    val weather = state.weather
    // With weather data, a tap opens details; without it, a tap opens the profile, where the city
    // is set.
    WidgetCard(
        title = weather?.let { "Погода в ${it.city}" } ?: "Погода",
        onClick = if (weather != null) onOpenWeatherDetails else onOpenProfile,
    ) {
        // Data takes precedence over the loading flag. Without either, the error text is preferred
        // over the city hint.
        when {
            weather != null -> {
                Text(
                    "${weather.temperatureC}°",
                    color = LocalErmColors.current.ink,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                )
                WidgetText("${weather.summary}, от ${weather.minimumC}° до ${weather.maximumC}°")
            }
            state.weatherLoading -> WidgetText("Загружаю погоду…")
            else -> WidgetText(state.weatherError ?: "Укажите город в профиле, чтобы видеть погоду")
        }
    }
}

@Composable
private fun NewsWidget(
    state: FentatroUiState,
    size: AgentWidgetSize,
    onOpenNewsArticle: (String) -> Unit,
    onNewsRefresh: () -> Unit,
    onOpenNewsFeed: () -> Unit,
) {
    val stories = state.news?.stories.orEmpty()
    // The number of stories shown grows with the widget size: 2, 4 or 8.
    val visible = when (size) {
        AgentWidgetSize.COMPACT -> 2
        AgentWidgetSize.REGULAR -> 4
        AgentWidgetSize.EXPANDED -> 8
    }
    WidgetCard(title = "Новости", onClick = onOpenNewsFeed) {
        when {
            // Stories stay visible during a reload. The skeleton appears only when there are none
            // to show.
            stories.isNotEmpty() -> stories.take(visible).forEach { story ->
                NewsStoryRow(story, onOpen = { onOpenNewsArticle(story.url) }, onDiscuss = null)
            }
            state.newsLoading -> NewsFeedSkeletonCard()
            else -> {
                WidgetText(state.newsError ?: "Новостей пока нет")
                TextButton(onClick = onNewsRefresh) { Text("Обновить") }
            }
        }
    }
}

@Composable
private fun CalendarWidget(
    state: FentatroUiState,
    size: AgentWidgetSize,
    onManageCalendar: () -> Unit,
    onManageCalendarAvailability: () -> Unit,
) {
    // Remembered, so the formatter is built once per composition. Russian month names are used,
    // and startTime is read as epoch milliseconds through Date.
    val format = remember { SimpleDateFormat("d MMM, HH:mm", Locale("ru", "RU")) }
    WidgetCard(title = "Календарь", onClick = onManageCalendar) {
        when {
            // Connection is checked first, so a disconnected calendar never shows the loading or
            // empty texts.
            !state.calendarConnected -> {
                WidgetText("Календарь не подключён")
                TextButton(onClick = onManageCalendarAvailability) { Text("Подключить") }
            }
            // With an empty list, the loading flag picks between "loading" and "no events".
            state.calendarEvents.isEmpty() ->
                WidgetText(if (state.calendarLoading) "Загружаю события…" else "Ближайших событий нет")
            else -> state.calendarEvents
                .take(if (size == AgentWidgetSize.COMPACT) 2 else 5)
                .forEach { event ->
                    WidgetText("${format.format(Date(event.startTime))} · ${event.title}", maxLines = 1)
                }
        }
    }
}

@Composable
private fun SourceEventsWidget(
    title: String,
    events: List<AgentEvent>,
    emptyText: String,
    actionLabel: String?,
    onAction: () -> Unit,
    onActionSelected: (AgentEvent, AgentAction) -> Unit,
) {
    // With no events, a titled card shows the hint and an optional action. Otherwise the events
    // are drawn as bare cards with no title.
    if (events.isEmpty()) {
        WidgetCard(title = title) {
            WidgetText(emptyText)
            if (actionLabel != null) TextButton(onClick = onAction) { Text(actionLabel) }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            events.forEach { event ->
                AgentEventCard(event = event, account = null, onAction = { action -> onActionSelected(event, action) })
            }
        }
    }
}
