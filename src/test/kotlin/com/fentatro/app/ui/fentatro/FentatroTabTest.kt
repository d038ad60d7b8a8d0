package com.fentatro.app.ui.fentatro

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import com.fentatro.app.AppUnderTest
import com.fentatro.app.data.prefs.AgentDashboardWidget
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The "Ермолай" tab against the stand-in: widgets added from the dashboard editor, and the hub's cards. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FentatroTabTest {
    @get:Rule
    val app = AppUnderTest()

    private fun openTab() {
        app.signIn()
        app.launch()
        app.openTab("Ермолай")
    }

    @Test
    fun aHiddenWidgetAddedFromTheEditorShowsItsData() {
        openTab()
        app.addDashboardWidget("currency", "Курсы валют")

        // The widget opens for editing and shows the rates the stand-in's Bank of Russia sends,
        // with the converter's 100 USD in roubles.
        app.waitForText("ЦБ РФ", substring = true)
        app.waitForText("81,32 ₽", substring = true)
        app.waitForText("132 ₽", substring = true)
        app.texts("Готово").onFirst().performScrollTo().performClick()
        app.waitUntil { app.texts("Высота").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aWidgetDraggedAboveAnotherStaysThereUntilHidden() {
        openTab()
        app.waitForText("Пока тебя не было")
        app.addDashboardWidget("telecom", "Связь")
        app.dashboard().performScrollToKey("absence")
        app.tapText("Готово")
        fun top(text: String) = app.texts(text).onFirst().fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Пока тебя не было") < top("Связь"))
        // The added widget is stored before the drag: the add's write, taken in after a move, would undo it (README).
        val stored = app.application.appPreferences.get().agentPreferences
        app.waitUntil { stored.value?.dashboardLayout?.hidden?.contains(AgentDashboardWidget.TELECOM) == false }

        // Held and dragged up by more than its height, the widget moves above the summary.
        app.texts("Связь").onFirst().performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(6) { moveBy(Offset(0f, -60f)) }
            up()
        }
        app.waitUntil { top("Связь") < top("Пока тебя не было") }
        // The move is stored before the hide: a hide right after a move can be undone by the move's write (README).
        app.waitUntil { stored.value?.dashboardLayout?.order?.let { it.indexOf(AgentDashboardWidget.TELECOM) < it.indexOf(AgentDashboardWidget.ABSENCE_SUMMARY) } == true }
        app.texts("Скрыть").onFirst().performScrollTo().performClick()
        app.waitUntil { app.texts("Связь").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aNewsStoryOfTheAddedWidgetOpensInTheReader() {
        openTab()
        app.addDashboardWidget("news", "Новости")
        app.waitForText("Представлен смартфон с аккумулятором на шесть тысяч миллиампер-часов")
        app.texts("Представлен смартфон с аккумулятором на шесть тысяч миллиампер-часов").onFirst().performScrollTo().performClick()

        // The article's page comes from the stand-in, so it can be discussed once it is read.
        app.waitForText("Чтение в Ермолае")
        app.waitUntilEnabled(hasText("Обсудить"))
    }

    @Test
    fun newsStoriesFollowTheChosenInterests() {
        // vera has no interests; "Работа" is chosen on the account screen.
        app.signIn("vera@example.com", "vera-pass-3")
        app.launch()
        app.openTab("Ещё")
        app.tapText("Мой профиль")
        app.texts("Работа").onFirst().performScrollTo().performClick()
        app.waitForText("Профиль сохранён")
        app.pressBackFinishes()
        app.openTab("Ермолай")
        app.addDashboardWidget("news", "Новости")

        // The stand-in's news search answers the work query; a newer health story stays out.
        app.waitForText("Спрос на инженеров вырос на треть за год")
        assertTrue(app.texts("Врачи назвали простые привычки для крепкого сна зимой").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theHealthCardOpensHealthConnectOnTheAccountScreen() {
        openTab()
        app.addDashboardWidget("health", "Здоровье")
        app.waitForText("Подключи здоровье")
        app.texts("Подключи здоровье").onFirst().performScrollTo().performClick()

        app.waitForText("Health Connect не установлен")
    }

    @Test
    fun theMailWidgetShowsGmailDisconnectedOnTheAccountScreenAndConnectsThere() {
        openTab()
        app.addDashboardWidget("mail", "Почта")
        app.waitForText("Новых писем нет")
        assertTrue(app.texts("Почта не подключена").fetchSemanticsNodes().isEmpty())
        app.openTab("Ещё")
        app.tapText("Мой профиль")
        // Anna's Gmail is connected until she disconnects it here.
        app.waitForText("Подключено: anna.petrova@gmail.com")
        app.texts("Отключить Gmail").onFirst().performScrollTo().performClick()
        app.waitForText("Не подключено")
        app.pressBackFinishes()
        app.openTab("Ермолай")

        app.tapText("Подключить")
        app.waitForText("Подключить Gmail")
    }

    @Test
    fun aLongPressOnATappableWidgetStartsEditingWithoutItsTap() {
        openTab()
        app.waitForText("Пока тебя не было")
        app.texts("Пока тебя не было").onFirst().performTouchInput { longClick() }

        app.waitForText("Готово")
        assertTrue(app.texts("• Требует внимания", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theAbsenceSummaryOpensOnTheFirstTap() {
        openTab()
        app.tapText("Пока тебя не было")

        app.waitForText("• Требует внимания", substring = true)
    }

    @Test
    fun aChatCardDiscussedOpensAChatThatBeginsWithTheCard() {
        // A chat about a letter: its hub card is a mail event.
        app.backend("POST", "/api/chat/send", """{"message":"Помоги ответить на письмо соседу"}""")
        openTab()
        app.addDashboardWidget("mail", "Почта")
        app.texts("Готово").onFirst().performScrollTo().performClick()
        app.tapText("Обсудить")

        // The new chat's first message is the card: the chat's title and its last reply.
        app.waitForTextView("Ты пишешь: «Помоги ответить на письмо соседу»")
        // The header follows the session the server made, with its title.
        app.waitForText("Обсуждение: Помоги ответить на письмо соседу")
    }

    @Test
    fun aDecisionCardOpensTheRemindersAndAnArchivedOneStaysAway() {
        openTab()
        app.waitForText("Позвонить в школу")
        val cards = app.texts("В архив").fetchSemanticsNodes().size
        app.tapText("В архив")
        app.tapText("Подтвердить")
        app.waitForText("Карточка отправлена в архив")
        // The follow-up "seen" leaves the archived card archived, so the refreshed feed lacks it.
        app.waitUntil { app.texts("В архив").fetchSemanticsNodes().size == cards - 1 }

        app.tapText("Открыть")
        app.waitForText("Оповещения")
    }
}

/** The dashboard, the first page's list. */
internal fun AppUnderTest.dashboard() =
    compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()

/** Opens the list of hidden widgets and adds the one stored as [key] and shown as [title], its card scrolled to the top. */
internal fun AppUnderTest.addDashboardWidget(key: String, title: String) {
    tapText("Добавить виджет")
    dashboard().performScrollToKey("hidden-$key")
    compose.onAllNodes(hasText(title) and hasClickAction()).onFirst().performClick()
}
