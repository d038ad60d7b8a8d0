/*
 * Builds the "More" tab as one scrolling list. Each row leads either to another screen or to
 * logout. Profile, avatar, appearance and logout state come from MoreViewModel, and search-mode
 * state comes from SearchModeSettingsViewModel. All are collected only while the lifecycle is
 * active. Every navigation tap goes through one shared guard that a resume releases. Logout is a
 * two-step flow: the list button opens a confirmation dialog, and only the dialog's confirm asks
 * the view model to log out.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.rememberTabLazyListState
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground
import com.fentatro.app.ui.theme.scrollEdgeFade

/**
 * Each onOpen callback runs only through onNavigate. onLogout is never called directly: it is
 * handed to the view model as the completion of logout.
 */
@Composable
fun MoreScreen(
    onLogout: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenMedia: () -> Unit,
    onOpenBrief: () -> Unit,
    onOpenTone: () -> Unit,
    onOpenVoice: () -> Unit,
    onOpenAlerts: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenWebPair: () -> Unit,
    model: MoreViewModel = hiltViewModel(),
    searchModeModel: SearchModeSettingsViewModel = hiltViewModel(),
) {
    // Only the second component of profile is read here; it becomes the email shown in the header.
    val profile by model.profile.collectAsStateWithLifecycle()
    val searchMode by searchModeModel.state.collectAsStateWithLifecycle()
    // These are keyed on the view model, so the same action objects are passed on every
    // recomposition. They are rebuilt only when a different view model instance arrives.
    val selectSearchMode = remember(searchModeModel) { SelectModeAction(searchModeModel) }
    val loadSearchMode = remember(searchModeModel) { LoadAction(searchModeModel) }
    val avatarUri by model.profileAvatarUri.collectAsStateWithLifecycle()
    val appearance by model.appearancePreferences.collectAsStateWithLifecycle()
    val logoutState by model.logoutState.collectAsStateWithLifecycle()
    val systemDarkTheme = isSystemInDarkTheme()
    // This is held with remember, not saved state, so an open dialog does not survive recreation
    // of the composition.
    var showLogoutConfirmation by remember { mutableStateOf(false) }
    // A single guard is shared by every row, so an accepted tap on one row blocks taps on all the
    // others until a resume releases it.
    val navigationGuard = remember { MoreNavigationGuard() }
    // Runs the navigation action only when the guard allows it, to block repeated taps.
    val onNavigate = { action: () -> Unit ->
        if (navigationGuard.tryAcquire()) {
            action()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Releases the guard each time the screen resumes, so an earlier acquire does not keep
        // blocking taps on a later visit; the observer goes when the owner changes.
        resumeObserver(lifecycleOwner, navigationGuard)
    }
    // The first resume only marks the screen as seen (the view model loads on creation); later
    // ones reload the mode, so a change made elsewhere shows on return.
    LifecycleResumeEffect(searchModeModel) {
        searchModeModel.onScreenVisible()
        // Nothing needs undoing on pause, but LifecycleResumeEffect requires this block.
        onPauseOrDispose { }
    }
    // An empty or whitespace-only email is replaced by placeholder text. That text goes to the
    // header as its name.
    val email = profile.second.ifBlank { "Email не указан" }
    val density = LocalDensity.current
    // The status bar's height is used even while the bar is hidden, so the list does not shift
    // when it toggles. For example, a 24dp bar gives 42dp of top padding.
    val topInset = with(density) { WindowInsets.statusBarsIgnoringVisibility.getTop(density).toDp() }
    // The same state drives the list and scrollEdgeFade, so the fade follows this list's scroll
    // position.
    val listState = rememberTabLazyListState("more")
    LazyColumn(
        modifier = Modifier.fillMaxSize()
            .ambientPageBackground(AmbientPageRole.More)
            .scrollEdgeFade(listState, LocalErmColors.current.bg),
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = topInset + 18.dp,
            end = 16.dp,
            bottom = 128.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Fixed keys let LazyColumn keep each item's identity across recompositions.
        item(key = "account-header") {
            AccountHeader(
                name = email,
                avatarUrl = avatarUri,
                onClick = { onNavigate(onOpenAccount) },
                onSettingsClick = { onNavigate(onOpenWebPair) },
            )
        }
        item(key = "quick-access") {
            QuickAccessSection(
                onMemoryClick = { onNavigate(onOpenMemory) },
                onGalleryClick = { onNavigate(onOpenMedia) },
                onNotificationsClick = { onNavigate(onOpenAlerts) },
            )
        }
        item(key = "fentatro-section") {
            Section(title = "Ермолай") {
                SettingsRow(
                    icon = FlowIconKind.Chat,
                    title = "Стиль общения",
                    status = "Тон и манера ответов во всех чатах",
                    onClick = { onNavigate(onOpenTone) },
                )
                GroupDivider()
                SettingsRow(
                    icon = FlowIconKind.VoiceWave,
                    title = "Голос Ермолая",
                    status = "Как звучат ответы в голосовом режиме",
                    onClick = { onNavigate(onOpenVoice) },
                )
                GroupDivider()
                SettingsRow(
                    icon = FlowIconKind.Brief,
                    title = "Отчёты",
                    status = "Сегодня и расписание",
                    onClick = { onNavigate(onOpenBrief) },
                )
            }
        }
        item(key = "search-mode-section") {
            // Selection and retry go straight to the search-mode view model through the remembered
            // actions, bypassing the navigation guard.
            SearchModeSection(state = searchMode, onSelect = selectSearchMode, onRetry = loadSearchMode)
        }
        item(key = "appearance-section") {
            Section(title = "Оформление") {
                AppearanceSettingsRow(
                    systemDarkTheme = systemDarkTheme,
                    preferences = appearance,
                    onClick = { onNavigate(onOpenAppearance) },
                )
            }
        }
        item(key = "settings-section") {
            Section(title = "Управление") {
                SettingsRow(
                    icon = FlowIconKind.Settings,
                    title = "Настройки",
                    status = "Приложение, данные и безопасность",
                    onClick = { onNavigate(onOpenSettings) },
                )
            }
        }
        item(key = "version") { AppVersionFooter() }
        item(key = "logout") {
            // This only opens the confirmation dialog and starts no logout work.
            LogoutButton(onClick = { showLogoutConfirmation = true })
        }
    }
    if (showLogoutConfirmation) {
        LogoutConfirmationDialog(
            state = logoutState,
            onDismiss = {
                if (!logoutState.loading) {
                    model.clearLogoutFailure()
                    showLogoutConfirmation = false
                }
            },
            onConfirm = { model.logout(onDone = onLogout) },
        )
    }
}
