/*
 * Drives the whole app through AppUnderTest, from the More tab to the account and security
 * screens. Each action is checked on screen and, where it changes something on the server, through
 * the backend's JSON as well. Most tests start with openAccount, which signs in, launches the app
 * and waits for the account screen. They then use scrollAndTap, which scrolls the first matching
 * node into view before tapping it. Outside activities are handled through Robolectric shadows:
 * the Gmail test reads the started browser intent and fetches its URL itself. The avatar test
 * answers the document-picker request with a registered stream holding a generated PNG.
 */
package com.fentatro.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.fentatro.app.AppUnderTest
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** The account screen's mail, avatar, interests and Health Connect, and the password change, reached from the More tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountSettingsJobsTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun gmailStatusIsShownDisconnectedAndConnectedAgainThroughTheBrowser() {
        openAccount()
        app.waitForText("Подключено: anna.petrova@gmail.com")

        scrollAndTap("Отключить Gmail")
        app.waitForText("Не подключено")
        // The server is checked as well as the label, so the disconnect must have reached the
        // backend.
        assertFalse(app.backendJson("/api/gmail/status")["connected"].asBoolean)

        scrollAndTap("Подключить Gmail")
        app.tapText("Google-аккаунт")
        var browser: Uri? = null
        // Drains every activity started so far and keeps the first one whose data path is the
        // Google start endpoint. "browser ?:" keeps a found value across polls, because drained
        // intents are not returned again.
        app.waitUntil {
            browser = browser ?: generateSequence { shadowOf(app.application).nextStartedActivity }
                .mapNotNull { it.data }.firstOrNull { it.path == "/api/auth/google/start" }
            browser != null
        }
        // The browser's visit, then the user's return to the app.
        (URL(browser!!.toString()).openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }
        // Moving to STARTED and then RESUMED plays back the return from the browser, so whatever
        // the screen does on resume runs again.
        app.scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.waitForText("Подключено: anna@gmail.com")
    }

    @Test
    fun aYandexMailboxIsShownAsYandex() {
        // A second account, for which tapping connect shows a connected mailbox right away, with
        // no browser step.
        openAccount("vera@example.com", "vera-pass-3")
        scrollAndTap("Подключить Gmail")

        app.waitForText("Подключено: Яндекс Почта")
        app.waitForText("vera.kim@yandex.ru")
    }

    @Test
    fun anAvatarPickedFromFilesIsUploadedAndThenRemoved() {
        openAccount()
        scrollAndTap("Выбрать")
        app.tapText("Файлы")

        var activity: Activity? = null
        // onActivity hands out the running activity, whose shadow records its
        // startActivityForResult calls.
        app.scenario!!.onActivity { activity = it }
        // The notification permission asked at start comes first; the file picker's request follows.
        var request: IntentForResult? = null
        app.waitUntil {
            // Skips requests other than ACTION_OPEN_DOCUMENT; as with the browser above, a found
            // request is kept across polls.
            request = request ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            request != null
        }
        val picked = Uri.parse("content://com.example.documents/portrait.png")
        // Registered before the result is delivered, so the app can read the PNG bytes when it
        // opens the picked uri.
        shadowOf(app.application.contentResolver).registerInputStream(picked, ByteArrayInputStream(png()))
        shadowOf(activity).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(picked))

        // Waits on the server rather than the screen, so the upload itself is confirmed.
        app.waitUntil { app.backendAvatarUrl() != null }
        // "Удалить" stays disabled until the app has finished its upload.
        app.waitUntilEnabled(hasText("Удалить"))
        scrollAndTap("Удалить")
        app.waitUntil { app.backendAvatarUrl() == null }
    }

    @Test
    fun aChosenInterestIsKeptInTheProfile() {
        openAccount()
        scrollAndTap("Финансы")

        app.waitForText("Профиль сохранён")
        // Selected state, not just presence: the chip must show as chosen once the profile is
        // saved.
        app.waitUntil { app.compose.onAllNodes(hasText("Финансы") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun healthConnectIsOfferedAfterTheDisclosureAndFailsWhereItIsNotInstalled() {
        openAccount()
        app.waitForText("Health Connect не установлен")

        scrollAndTap("Подключить")
        app.tapText("Согласиться и продолжить")

        // Accepting the disclosure still ends in failure, because Health Connect was reported as
        // not installed above.
        app.waitForText("Не удалось подключить Health Connect")
    }

    @Test
    fun aWrongCurrentPasswordIsAnsweredWithTheAppsOwnText() {
        app.signIn()
        app.launch()
        app.openTab("Ещё")
        app.scrollTo(hasText("Настройки"))
        app.tapText("Настройки")
        app.tapText("Безопасность")
        app.tapText("Сменить пароль")
        // Only the current password is wrong; the new one is typed twice identically, so the
        // current password is the only field that can be rejected.
        typeInto("Текущий пароль", "not-annas-pass")
        typeInto("Новый пароль", "anna-pass-2")
        typeInto("Повторите новый пароль", "anna-pass-2")
        app.tapText("Сохранить")

        app.waitForText("Текущий пароль неверный")
    }

    private fun openAccount(email: String = "anna@example.com", password: String = "anna-pass-1") {
        app.signIn(email, password)
        app.launch()
        app.openTab("Ещё")
        app.tapText("Мой профиль")
        app.waitForText("Аккаунт")
    }

    private fun scrollAndTap(text: String) {
        app.waitForText(text)
        app.texts(text).onFirst().performScrollTo()
        app.texts(text).onFirst().performClick()
    }

    private fun typeInto(label: String, text: String) {
        app.waitForText(label)
        app.compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextInput(text)
    }

    private fun png(): ByteArray {
        // A blank 48×48 RGB image is enough to give ImageIO a valid PNG to encode.
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/**
 * The safe call on the field covers a missing key, and takeUnless covers an explicit JSON null;
 * both give null.
 */
private fun AppUnderTest.backendAvatarUrl(): String? =
    backendJson("/api/user/profile")["avatar_url"]?.takeUnless { it.isJsonNull }?.asString
