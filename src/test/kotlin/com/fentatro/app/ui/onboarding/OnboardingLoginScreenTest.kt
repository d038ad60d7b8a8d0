/*
 * Composes the stateless OnboardingLoginScreen with the email and password held in remembered
 * state, so typed text comes back through the change callbacks into the next composition. A
 * counter takes the place of the login callback. The test checks the submit button's enabled state
 * and the counter, once with an empty password and again after one is typed. No view model or
 * server is involved.
 */
package com.fentatro.app.ui.onboarding

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.ui.onboarding.screens.LOGIN_PASSWORD_TAG
import com.fentatro.app.ui.onboarding.screens.LOGIN_SUBMIT_TAG
import com.fentatro.app.ui.onboarding.screens.OnboardingLoginScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The login form submits only when both fields hold text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingLoginScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Registers ComponentActivity before the compose rule inside the chain starts, so the test
        // activity exists in time.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun emptyPasswordKeepsLoginDisabledUntilTyped() {
        // Counts onLogin calls; it is read only inside runOnIdle, after each click has settled.
        var logins = 0
        compose.setContent {
            // The email starts filled, so only the empty password is left to keep the button
            // disabled.
            var email by remember { mutableStateOf("user@example.com") }
            // Starts empty; it changes only through onPasswordChange below.
            var password by remember { mutableStateOf("") }
            OnboardingLoginScreen(
                email = email,
                password = password,
                activationToken = null,
                isLoading = false,
                errorMessage = null,
                showChangePassword = false,
                changePasswordBusy = false,
                changePasswordError = null,
                focusRestorationTarget = null,
                onEmailChange = { email = it },
                onPasswordChange = { password = it },
                onFocusedFieldChange = {},
                onForgotPassword = {},
                onLogin = { logins += 1 },
                onChangePassword = {},
            )
        }

        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).assertIsNotEnabled()
        // Clicked anyway: a disabled button must ignore the tap, which the zero count then
        // confirms.
        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).performScrollTo().performClick()
        compose.runOnIdle { assertEquals(0, logins) }

        // The typed text flows through onPasswordChange into the remembered state, which
        // recomposes the form with a non-empty password and enables the button.
        compose.onNodeWithTag(LOGIN_PASSWORD_TAG).performTextInput("right-password")
        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).assertIsEnabled()
        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).performScrollTo().performClick()
        // Exactly one call: a single click on the enabled button reaches onLogin once.
        compose.runOnIdle { assertEquals(1, logins) }
    }
}
