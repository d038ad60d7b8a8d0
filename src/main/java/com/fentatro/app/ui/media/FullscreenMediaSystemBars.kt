/*
 * Turns a Compose dialog into an all-black fullscreen media surface and puts the host activity's
 * status bar back when the dialog leaves composition. A DisposableEffect records the dialog
 * window's bar state and the activity's status-bar state, then adds a black overlay view to the
 * activity's decor. It writes the black style now, again whenever the dialog gains or loses window
 * focus, and again whenever its decor is attached. On dispose it unregisters those listeners,
 * writes the recorded values back and removes the overlay. A SideEffect writes the style again
 * after every recomposition.
 */
package com.fentatro.app.ui.media

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Built with copy, so any field not set here keeps its captured value. Both bars become opaque
 * black, their icons become light, and contrast enforcement is switched off.
 */
internal fun fullscreenMediaSystemBarOverride(
    previous: FullscreenMediaSystemBarState,
): FullscreenMediaSystemBarState =
    previous.copy(
        statusBarColor = android.graphics.Color.BLACK,
        navigationBarColor = android.graphics.Color.BLACK,
        useDarkStatusBarIcons = false,
        useDarkNavigationBarIcons = false,
        statusBarContrastEnforced = false,
        navigationBarContrastEnforced = false,
    )

/**
 * The host status bar and the overlay view both read this, so the two always paint the same black.
 */
internal fun fullscreenMediaHostStatusBarStyle(): FullscreenMediaHostStatusBarStyle =
    FullscreenMediaHostStatusBarStyle(
        backgroundColor = android.graphics.Color.BLACK,
        useDarkIcons = false,
    )

@Composable
internal fun FullscreenMediaSystemBars() {
    val view = LocalView.current
    // Keyed on the view, so a new LocalView disposes the old effect, which restores the bars, and
    // then captures again.
    DisposableEffect(view) {
        // Outside a dialog window there is nothing to style, so the effect registers an empty
        // dispose.
        val window = view.findDialogWindow() ?: return@DisposableEffect onDispose { }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Captured once, before any style is applied, so that dispose brings back the values from
        // before fullscreen.
        val initialSystemBars = captureFullscreenMediaSystemBarState(window, controller)
        val initialBackground = window.decorView.background

        // Null when no Activity sits in the context chain; every host-bar step and the overlay are
        // then skipped.
        val activityWindow = view.context.findActivity()?.window
        val activityController = activityWindow?.let { currentWindow ->
            WindowCompat.getInsetsController(currentWindow, currentWindow.decorView)
        }
        val initialHostStatusBar = activityWindow?.let { currentWindow ->
            activityController?.let { currentController ->
                captureHostStatusBarState(currentWindow, currentController)
            }
        }
        // Installed before the first apply() so that apply() can refresh its height right away.
        val statusBarScrim = activityWindow?.installFullscreenMediaStatusBarScrim()

        fun restoreSystemBars() {
            applyFullscreenMediaSystemBarState(window, controller, initialSystemBars)
            window.setBackgroundDrawable(initialBackground)
        }

        // Restores only when the window, the controller and the captured state all exist.
        fun restoreHostStatusBar() {
            val currentWindow = activityWindow ?: return
            val currentController = activityController ?: return
            val previous = initialHostStatusBar ?: return
            restoreHostStatusBarState(currentWindow, currentController, previous)
        }

        fun apply() {
            applyFullscreenMediaWindowStyle(window, controller, initialSystemBars)
            activityWindow?.let { currentWindow ->
                activityController?.let { currentController ->
                    applyFullscreenMediaHostStatusBarStyle(currentWindow, currentController)
                }
            }
            statusBarScrim?.refreshHeight()
        }

        // Registered with addOnWindowFocusChangeListener, so the full style is written again on
        // every focus change of the dialog window.
        val focusListener = ViewTreeFocusListener { apply() }
        window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)

        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                apply()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        }
        window.decorView.addOnAttachStateChangeListener(attachListener)
        // Also applied at once, because the decor may already be attached and focused, so neither
        // listener would fire.
        apply()

        // Listeners go first, so that a focus change or attach during cleanup cannot write the
        // fullscreen style over the restored values. Each step sits in its own runCatching so that
        // one failure does not skip the rest.
        onDispose {
            runCatching {
                // Removing a listener from a ViewTreeObserver that is no longer alive throws, so
                // the isAlive check comes first.
                if (window.decorView.viewTreeObserver.isAlive) {
                    window.decorView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
                }
                window.decorView.removeOnAttachStateChangeListener(attachListener)
            }

            runCatching {
                restoreSystemBars()
            }

            // The finally block removes the overlay even if restoring the host bar fails.
            try {
                runCatching { restoreHostStatusBar() }
            } finally {
                runCatching { statusBarScrim?.remove() }
            }
        }
    }

    // The state captured here feeds only the override copy. It is never used for restoring, which
    // relies on the state captured in the effect.
    SideEffect {
        val window = view.findDialogWindow() ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val previous = captureFullscreenMediaSystemBarState(window, controller)
        applyFullscreenMediaWindowStyle(
            window = window,
            controller = controller,
            previous = previous,
        )

        view.context.findActivity()?.window?.let { activityWindow ->
            val activityController = WindowCompat.getInsetsController(
                activityWindow,
                activityWindow.decorView,
            )
            applyFullscreenMediaHostStatusBarStyle(activityWindow, activityController)
        }
    }
}

@Composable
internal fun FullscreenMediaStatusBarProtection(modifier: Modifier = Modifier) {
    // A black strip whose height is the top status-bar inset, for layouts that must cover the area
    // behind the status bar themselves.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .background(Color.Black),
    )
}

/**
 * Contrast enforcement has a window API only from Q (API 29), so on older versions it is recorded
 * as false.
 */
private fun captureFullscreenMediaSystemBarState(
    window: Window,
    controller: WindowInsetsControllerCompat,
): FullscreenMediaSystemBarState =
    FullscreenMediaSystemBarState(
        statusBarColor = window.statusBarColor,
        navigationBarColor = window.navigationBarColor,
        useDarkStatusBarIcons = controller.isAppearanceLightStatusBars,
        useDarkNavigationBarIcons = controller.isAppearanceLightNavigationBars,
        statusBarContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced
        } else {
            false
        },
        navigationBarContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced
        } else {
            false
        },
    )

private fun applyFullscreenMediaSystemBarState(
    window: Window,
    controller: WindowInsetsControllerCompat,
    state: FullscreenMediaSystemBarState,
) {
    @Suppress("DEPRECATION")
    window.statusBarColor = state.statusBarColor
    @Suppress("DEPRECATION")
    window.navigationBarColor = state.navigationBarColor
    controller.isAppearanceLightStatusBars = state.useDarkStatusBarIcons
    controller.isAppearanceLightNavigationBars = state.useDarkNavigationBarIcons
    // Only written from Q on, matching the capture; older versions keep whatever the window had.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = state.statusBarContrastEnforced
        window.isNavigationBarContrastEnforced = state.navigationBarContrastEnforced
    }
}

private fun applyFullscreenMediaWindowStyle(
    window: Window,
    controller: WindowInsetsControllerCompat,
    previous: FullscreenMediaSystemBarState,
) {
    // Without decor fitting, content draws behind the bars, and the black background shows
    // wherever content does not cover them.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
    applyFullscreenMediaSystemBarState(
        window = window,
        controller = controller,
        state = fullscreenMediaSystemBarOverride(previous),
    )
}

/**
 * Only the status-bar side of the activity window is saved, because the host style changes nothing
 * else.
 */
private fun captureHostStatusBarState(
    window: Window,
    controller: WindowInsetsControllerCompat,
): HostStatusBarState =
    HostStatusBarState(
        statusBarColor = window.statusBarColor,
        useDarkIcons = controller.isAppearanceLightStatusBars,
        statusBarContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced
        } else {
            false
        },
    )

/**
 * Unlike the dialog override, this ignores earlier state and always writes black, light icons and
 * no contrast enforcement.
 */
private fun applyFullscreenMediaHostStatusBarStyle(
    window: Window,
    controller: WindowInsetsControllerCompat,
) {
    val style = fullscreenMediaHostStatusBarStyle()
    @Suppress("DEPRECATION")
    window.statusBarColor = style.backgroundColor
    controller.isAppearanceLightStatusBars = style.useDarkIcons
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
    }
}

private fun restoreHostStatusBarState(
    window: Window,
    controller: WindowInsetsControllerCompat,
    state: HostStatusBarState,
) {
    @Suppress("DEPRECATION")
    window.statusBarColor = state.statusBarColor
    controller.isAppearanceLightStatusBars = state.useDarkIcons
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = state.statusBarContrastEnforced
    }
}

private fun View.findDialogWindow(): Window? {
    // Starts at the parent, not the view itself, and climbs until an ancestor implements
    // DialogWindowProvider. Reaching the root without one gives null.
    var current: ViewParent? = parent
    while (current != null) {
        if (current is DialogWindowProvider) {
            return current.window
        }
        current = (current as? View)?.parent
    }
    return null
}

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity turns up.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        val next = current.baseContext
        // A wrapper whose base is itself would otherwise loop forever.
        if (next === current) return null
        current = next
    }
    // Reached only when the chain ends at a context that is not a wrapper.
    return current as? Activity
}

@Suppress("DEPRECATION")
private fun Window.installFullscreenMediaStatusBarScrim(): HostStatusBarScrim? {
    // With no ViewGroup decor there is nowhere to add the overlay; callers then skip it through
    // safe calls.
    val decorView = decorView as? ViewGroup ?: return null
    val style = fullscreenMediaHostStatusBarStyle()
    val scrimView = View(decorView.context).apply {
        setBackgroundColor(style.backgroundColor)
        // Not clickable, not focusable and hidden from accessibility, so the overlay never takes
        // touches, focus or announcements away from the activity.
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // The highest possible elevation makes the decor draw this child above its other children.
        elevation = Float.MAX_VALUE
    }
    val scrim = HostStatusBarScrim(
        host = decorView,
        scrim = scrimView,
    )

    // Starts at 1px; the real height follows the status bar insets.
    decorView.addView(
        scrimView,
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            1,
        ),
    )
    // Passes the insets on unchanged, so the overlay never consumes them for other views.
    ViewCompat.setOnApplyWindowInsetsListener(scrimView) { _, insets ->
        scrim.refreshHeight()
        insets
    }
    scrim.refreshHeight()
    // Asks for a fresh insets dispatch so the listener runs once real status-bar insets are known.
    ViewCompat.requestApplyInsets(scrimView)
    return scrim
}
