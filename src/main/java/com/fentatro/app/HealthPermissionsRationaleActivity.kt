/*
 * Shows the health-permissions rationale screen styled by the user's saved appearance settings.
 * onCreate gets the first non-null appearance from AppPreferences, either at once or by suspending
 * in lifecycleScope. It then calls showRationaleContent, which paints the window background and
 * system bars once and composes the screen. The composed screen uses a scaled density, font scale,
 * theme and animation setting, and it re-applies the window styling whenever the resolved theme
 * changes. Continuing finishes the activity.
 */
package com.fentatro.app

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.effectiveInterfaceScale
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.VitalikTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class HealthPermissionsRationaleActivity : Hilt_HealthPermissionsRationaleActivity() {

    /**
     * Filled by Hilt during super.onCreate, so it must not be read before that call.
     */
    @Inject
    lateinit var appPreferences: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The value is null until preferences load; when it is already present, content is set
        // synchronously within onCreate.
        val initialAppearance = appPreferences.appearancePreferences.value
        if (initialAppearance != null) {
            showRationaleContent(initialAppearance)
        } else {
            // The content is only set after the first non-null value arrives, so the window is
            // empty until then; the coroutine is cancelled if the activity is destroyed first.
            lifecycleScope.launch {
                showRationaleContent(
                    appPreferences.appearancePreferences.filterNotNull().first(),
                )
            }
        }
    }

    private fun showRationaleContent(initialAppearance: AppearancePreferences) {
        // The night mode is read from the configuration here because isSystemInDarkTheme works
        // only inside composition; the LaunchedEffect below applies the composed result.
        applyWindowAppearance(resolveWindowAppearance(initialAppearance, isSystemDarkMode()))
        setContent {
            val currentAppearance by appPreferences.appearancePreferences
                .collectAsStateWithLifecycle()
            // The collected value is nullable, so this falls back to the appearance this call
            // started with.
            val appearance = currentAppearance ?: initialAppearance
            val isSystemDark = isSystemInDarkTheme()
            val baseDensity = LocalDensity.current
            // Both factors multiply the system values. For example, a base density of 2.75 with an
            // interface scale of 1.1 gives 3.025, and a fontScale of 1.0 with a text scale of 1.15
            // gives 1.15.
            val effectiveDensity = Density(
                density = baseDensity.density * effectiveInterfaceScale(appearance.interfaceScale),
                fontScale = baseDensity.fontScale * appearance.textSizeMode.scale,
            )
            val baseTheme = appearance.resolvedBaseTheme(isSystemDark)
            val windowAppearance = resolveWindowAppearance(baseTheme)
            // Keyed on windowAppearance, so the background and bar styles are re-applied only when
            // the resolved value changes.
            LaunchedEffect(windowAppearance) {
                applyWindowAppearance(windowAppearance)
            }
            VitalikTheme(
                baseTheme,
                appearance.accentMode,
            ) {
                // Overriding LocalDensity inside the theme makes every dp and sp on the screen
                // follow the user's scale.
                CompositionLocalProvider(
                    LocalDensity provides effectiveDensity,
                    LocalReduceAnimations provides appearance.reduceAnimations,
                ) {
                    HealthPermissionsRationaleScreen(
                        onContinue = ::finish,
                    )
                }
            }
        }
    }

    /**
     * Both bars are transparent; dark draws light icons, while light draws dark icons with a
     * transparent scrim in either system mode.
     */
    fun applyWindowAppearance(appearance: WindowAppearance) {
        window.setBackgroundDrawable(ColorDrawable(appearance.backgroundColor))
        enableEdgeToEdge(
            statusBarStyle = if (appearance.darkSystemBars) {
                SystemBarStyle.dark(Color.TRANSPARENT)
            } else {
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            },
            navigationBarStyle = if (appearance.darkSystemBars) {
                SystemBarStyle.dark(Color.TRANSPARENT)
            } else {
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            },
        )
    }

    /**
     * Both UI_MODE_NIGHT_NO and an undefined night mode count as light.
     */
    private fun isSystemDarkMode(): Boolean {
        val mask = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mask == Configuration.UI_MODE_NIGHT_YES
    }
}
