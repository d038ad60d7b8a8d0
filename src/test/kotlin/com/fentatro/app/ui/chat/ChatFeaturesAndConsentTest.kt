/*
 * Drives the chat through MainActivity on a phone-sized screen, with each UI test sharing one
 * path: sign in, launch, open the chat tab, type into the composer and send. openChatAndSend
 * bundles that path, while the study test launches with a shared-text intent instead. The later
 * assertions wait for what the reply sets off: a course in the trainer, a risk report, or a
 * reminder after a consent tap. One test calls detectChatFeatureIntent directly and needs no
 * screen.
 */
package com.fentatro.app.ui.chat

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import com.fentatro.app.MainActivity
import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.detectChatFeatureIntent
import com.fentatro.app.ui.calendar.CalendarScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * What a chat request asks of the app beyond a plain reply, from MainActivity against the stand-in:
 * a study course that opens in the knowledge trainer, a Shield check, and a reminder that waits for
 * the calendar consent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatFeaturesAndConsentTest {
    @get:Rule
    val app = AppUnderTest()

    /**
     * Sign-in must come before launch so the app opens signed in and the chat tab is reachable.
     */
    private fun openChatAndSend(text: String) {
        app.signIn()
        app.launch()
        app.tapText("Чат")
        // The chat page is laid out once the pager has moved to it.
        app.waitUntil { app.tags("chat-composer").fetchSemanticsNodes().any { it.boundsInRoot.width > 0f } }
        app.tags("chat-composer").onFirst().performTextInput(text)
        app.tapTag("chat-send")
    }

    @Test
    fun studyRequestOpensTheTrainerWithItsCourse() {
        // The material comes as a shared text, the way a long text reaches the chat's composer.
        app.signIn()
        // The ACTION_SEND intent names MainActivity by class, so it reaches this activity rather
        // than a chooser, and its EXTRA_TEXT is what later shows in the composer.
        app.launch(
            Intent(Intent.ACTION_SEND).setClassName(app.application, MainActivity::class.java.name).setType("text/plain")
                .putExtra(
                    Intent.EXTRA_TEXT,
                    "Сделай тренажёр по тексту: Фотосинтез происходит в хлоропластах растений. Хлорофилл поглощает солнечный свет. " +
                        "Растения выделяют кислород в атмосферу. Углекислый газ поступает через устьица листьев. " +
                        "Глюкоза служит источником энергии. Вода поднимается по стеблю от корней.",
                ),
        )
        app.waitForText("Сделай тренажёр по тексту", substring = true)
        // Nothing is typed here: the shared text is already in the composer, so a tap on send is
        // enough.
        app.tapTag("chat-send")

        // The course button only exists once the reply's card has arrived, so tapping it also
        // checks that the study request was recognised.
        app.tapText("Открыть курс")
        app.waitForText("Тренажёр знаний")
        app.waitForText("Тренажёр: фотосинтез, происходит, хлоропластах")
        app.waitForText("Что пропущено: «Фотосинтез происходит в … растений.»?")
    }

    @Test
    fun shieldCommandShowsTheRiskReport() {
        openChatAndSend("/щит Срочно! Ваша карта заблокирована, назовите код из СМС")

        app.waitForText("ВЫСОКИЙ РИСК")
        app.waitForText("Похоже на мошенничество")
    }

    @Test
    fun anEssayToGradeIsNoShieldCheck() {
        // The pair fixes both sides of detection: a request to grade an essay yields null, while a
        // message said to come from fraudsters with a request to check it yields Shield.
        assertNull(detectChatFeatureIntent("Это моё эссе про лето, оцени его"))
        assertEquals(ChatFeatureKind.Shield, detectChatFeatureIntent("Это сообщение от мошенников, проверь"))
    }

    @Test
    fun reminderToolCallAsksForTheCalendarConsentAndOnceAgreedAddsTheReminder() {
        // The calendar permissions are granted and a calendar provider is registered under
        // CalendarContract.AUTHORITY before launch, so the reminder can be written, and what the
        // test waits on is the app's own consent step.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarScreenTest.FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        openChatAndSend("Напомни завтра в 9:00 купить молоко")

        app.tapText("Согласиться и продолжить")
        app.waitForTextView("Готово: напоминание «Купить молоко» создано.")
    }
}
