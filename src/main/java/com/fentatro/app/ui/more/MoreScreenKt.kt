/*
 * Supporting pieces for the More screen: small helpers that read and write a boolean Compose
 * state, a lifecycle observer tied to a navigation guard, an account header item, an appearance
 * settings row, logout-failure dismissal and a logout confirmation dialog. Both header callbacks
 * go through the `open` function, and the logout dialog's dismissal can update the view model
 * together with a shown-failure flag.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.settingsSummaryLabel

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Releases the navigation guard whenever the lifecycle owner resumes.
internal fun DisposableEffectScope.resumeObserver(owner: LifecycleOwner, guard: MoreNavigationGuard): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) guard.release()
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the effect, or from being added
    // twice when the effect restarts.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

@Composable
private fun LazyItemScope.AccountHeaderItem(
    displayName: String,
    open: (() -> Unit) -> Unit,
    onActivity: () -> Unit,
    onSubscriptions: () -> Unit,
    emailState: State<String>,
) {
    val email = emailState.value
    AccountHeader(
        displayName,
        email,
        remember(open, onActivity) { { open(onActivity) } },
        remember(open, onSubscriptions) { { open(onSubscriptions) } },
    )
}

@Composable
internal fun ColumnScope.AppearanceSettingsRow(
    systemDarkTheme: Boolean,
    preferences: AppearancePreferences?,
    onClick: () -> Unit,
) {
    SettingsRow(
        FlowIconKind.Palette,
        "Внешний вид",
        preferences?.settingsSummaryLabel(systemDarkTheme) ?: "Загружаю оформление…",
        onClick = onClick,
    )
}

private fun dismissLogoutFailure(
    logoutViewModel: MoreViewModel,
    logoutState: State<LogoutUiState>,
    logoutFailureShown: MutableState<Boolean>,
) {
    // While logout is still loading, nothing is cleared and the failure flag stays set.
    if (!logoutState.value.loading) {
        logoutViewModel.clearLogoutFailure()
        writeFlag(logoutFailureShown, false)
    }
}

@Composable
internal fun LogoutConfirmationDialog(
    state: LogoutUiState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(28.dp)
    // Turning off the platform default width lets `LogoutDialogContent` choose its own width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        LogoutDialogContent(colors, shape, state, onDismiss, onConfirm)
    }
}
