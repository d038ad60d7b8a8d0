package com.fentatro.app.ui.onboarding

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import com.fentatro.app.MainActivity
import com.fentatro.app.data.auth.OnboardingProgressStore
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.ui.onboarding.screens.LOGIN_EMAIL_TAG
import com.fentatro.app.ui.onboarding.screens.LOGIN_PASSWORD_TAG
import com.fentatro.app.ui.onboarding.screens.LOGIN_SUBMIT_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A first sign-in on the login screen, from MainActivity against the stand-in: the temporary
 * password's change sheet and the onboarding steps run before the tabs, and each is kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FirstSignInTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun annasFirstSignInRunsTheOnboardingStepsOnce() {
        // The onboarding store outlives a test in this JVM: forget anna as a device new to her would.
        runBlocking {
            OnboardingProgressStore(app.application, TokenStore(app.application))
                .clearCompletionForAccountKeys(setOf("anna@example.com", "u1"))
        }
        app.launch()
        signIn("anna@example.com", "anna-pass-1")

        runOnboardingSteps()
        app.waitForText("Ещё")
        relaunch()

        app.waitForText("Ещё")
        assertTrue(app.texts("Расскажи о себе").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun borisChangesTheTemporaryPasswordOnTheSheetAndReachesTheTabs() {
        app.launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("fentatro://activate/ACT-7Q2K"))
                .setClassName(app.application, MainActivity::class.java.name),
        )
        signIn("boris@example.com", "temp-pass-2")

        app.waitForText("Придумайте новый пароль")
        // The sheet shows once the token is stored, before the login has ended; a change made
        // then is asked for again as the login ends.
        app.waitUntilEnabled(hasTestTag(LOGIN_SUBMIT_TAG))
        typeInto("Новый пароль", "boris-own-pass")
        typeInto("Повторите пароль", "boris-own-pass")
        app.tapText("Сохранить")
        runOnboardingSteps()
        app.waitForText("Ещё")
        relaunch()
        app.waitForText("Ещё")

        // The stand-in took the new password: it signs boris in now (called from the test, beside the app,
        // whose login would wait on the main thread that runs this test).
        app.backend("GET", "/api/sessions", email = "boris@example.com", password = "boris-own-pass")
    }

    private fun signIn(email: String, password: String) {
        app.waitForTag(LOGIN_EMAIL_TAG)
        app.tags(LOGIN_EMAIL_TAG).onFirst().performTextInput(email)
        app.tags(LOGIN_PASSWORD_TAG).onFirst().performTextInput(password)
        app.tags(LOGIN_SUBMIT_TAG).onFirst().performScrollTo().performClick()
    }

    /** The profile step (name, city, one interest) and the brief step, each left with its button. */
    private fun runOnboardingSteps() {
        app.waitForText("Расскажи о себе")
        typeInto("Имя", "Тест")
        typeInto("Город", "Москва")
        app.tapText("Работа")
        tapContinue()
        app.waitForText("Под твоим контролем")
        tapContinue()
    }

    private fun tapContinue() = app.texts("Продолжить").onFirst().performScrollTo().performClick()

    private fun typeInto(label: String, text: String) {
        app.waitForText(label)
        app.compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextInput(text)
    }

    private fun relaunch() {
        app.scenario!!.close()
        app.launch()
    }
}
