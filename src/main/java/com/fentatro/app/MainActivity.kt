/*
 * Maps theme settings to whether the system bars are dark and which background color the window
 * gets, and holds small startup checks. Each resolveWindowAppearance overload takes the bar flag
 * from the matching resolveDarkTheme and picks a matching color, and the AppearancePreferences
 * overload first resolves a BaseTheme and then delegates. shouldApplyWindowAppearance compares
 * results so the caller can skip reapplying an unchanged appearance.
 */
package com.fentatro.app

import android.content.Intent
import android.os.Bundle

private const val PENDING_AUTHENTICATED_INTENT_KEY = "fentatro.pending_authenticated_intent"

/**
 * Reads through the deprecated untyped getParcelable, hence the suppression, and a missing key
 * yields null.
 */
@Suppress("DEPRECATION")
internal fun Bundle.pendingAuthenticatedIntentOrNull(): Intent? =
    getParcelable(PENDING_AUTHENTICATED_INTENT_KEY) as Intent?

fun resolveDarkTheme(mode: com.fentatro.app.data.prefs.ThemeMode, systemDark: Boolean): Boolean = when (mode) {
    com.fentatro.app.data.prefs.ThemeMode.SYSTEM -> systemDark
    com.fentatro.app.data.prefs.ThemeMode.LIGHT -> false
    com.fentatro.app.data.prefs.ThemeMode.DARK -> true
    com.fentatro.app.data.prefs.ThemeMode.BROWN -> true
    com.fentatro.app.data.prefs.ThemeMode.PEARL -> false
}

/**
 * Only WHITE is light, so DARK and CLASSIC both give dark bars.
 */
fun resolveDarkTheme(
    baseTheme: com.fentatro.app.data.prefs.BaseTheme,
): Boolean = baseTheme != com.fentatro.app.data.prefs.BaseTheme.WHITE

fun resolveWindowAppearance(baseTheme: com.fentatro.app.data.prefs.BaseTheme): WindowAppearance {
    val darkSystemBars = resolveDarkTheme(baseTheme)
    val backgroundColor = when (baseTheme) {
        com.fentatro.app.data.prefs.BaseTheme.WHITE -> 0xFFF5F1E9.toInt()
        com.fentatro.app.data.prefs.BaseTheme.DARK -> 0xFF0B0E14.toInt()
        // CLASSIC shares its background color with BROWN in the ThemeMode overload.
        com.fentatro.app.data.prefs.BaseTheme.CLASSIC -> 0xFF0D0B09.toInt()
    }
    return WindowAppearance(
        darkSystemBars = darkSystemBars,
        backgroundColor = backgroundColor,
    )
}

fun resolveWindowAppearance(
    appearance: com.fentatro.app.data.prefs.AppearancePreferences,
    systemDark: Boolean,
): WindowAppearance = resolveWindowAppearance(appearance.resolvedBaseTheme(systemDark))

fun resolveWindowAppearance(mode: com.fentatro.app.data.prefs.ThemeMode, systemDark: Boolean): WindowAppearance {
    val darkSystemBars = resolveDarkTheme(mode, systemDark)
    // BROWN is tested first, and after that PEARL or any light result gets the light color, so
    // SYSTEM with systemDark false ends light while DARK falls to else.
    val backgroundColor = when {
        mode == com.fentatro.app.data.prefs.ThemeMode.BROWN -> 0xFF0D0B09.toInt()
        mode == com.fentatro.app.data.prefs.ThemeMode.PEARL || !darkSystemBars -> 0xFFF5F1E9.toInt()
        else -> 0xFF0B0E14.toInt()
    }
    return WindowAppearance(darkSystemBars = darkSystemBars, backgroundColor = backgroundColor)
}

// The initial intent is handled only on a fresh start, not when the Activity is restored.
fun shouldHandleInitialIntent(restoringActivity: Boolean): Boolean = !restoringActivity

fun shouldKeepStartupSurface(contentReady: Boolean): Boolean = !contentReady

/**
 * A null applied value means nothing has been applied yet and always differs, so the first request
 * is applied.
 */
fun shouldApplyWindowAppearance(
    appliedAppearance: WindowAppearance?,
    requestedAppearance: WindowAppearance,
): Boolean = appliedAppearance != requestedAppearance
