/*
 * Each test drives the whole app through the AppUnderTest rule on a fixed phone-sized screen.
 * openMemorySection signs in, launches, opens the "Ещё" tab and the memory screen, then scrolls to
 * and taps one section title. The tests then act on screen, and where the result is kept on the
 * server they read it back through app.backend. The revoked-link test first sends a message and
 * shares its session through the backend, so the links section has exactly one link to revoke.
 */
package com.fentatro.app.ui.memory

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The memory screen's overview, integration suggestions and shared links, reached from the More tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MemoryOverviewTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun overviewShowsTheSummaryAndOpensACategory() {
        openMemorySection("Обзор")
        app.waitForText("Что Ермолай помнит")
        // The server's summary counts anna's three confirmed facts.
        app.waitForText("Сохраняются только подтверждённые факты")

        app.tapText("Предпочтения")
        app.waitForText("Любит кофе без сахара")
        // The other fact must be absent, showing the list was narrowed to the tapped category.
        assertTrue(app.texts("По утрам бегает в парке").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aFactIsMovedToAnotherCategory() {
        openMemorySection("Факты")
        // The screen's load ends with its own note, which would replace the note of the save.
        app.waitForText("Память обновлена")
        // Typing "кофе" into the first text field narrows the list; the wait below confirms the
        // other fact is gone before the edit button is tapped.
        app.compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("кофе")
        app.waitUntil { app.texts("По утрам бегает в парке").fetchSemanticsNodes().isEmpty() }
        app.tapDescription("Редактировать")
        app.tapText("Люди")
        app.tapText("Сохранить")

        app.waitForText("Изменения сохранены")
        // Checked at the server: the fact is now returned under the people category.
        assertTrue("Любит кофе без сахара" in app.backend("GET", "/api/memory/facts?category=people"))
    }

    @Test
    fun integrationIsConnectedAndDisconnected() {
        openMemorySection("Подключения")
        app.tapText("Подключить")
        app.waitForText("ON")
        app.tapText("Отключить")
        app.waitForText("позже")
    }

    @Test
    fun revokedLinkIsGoneAtTheServer() {
        app.backend("POST", "/api/chat/send", """{"message":"Расскажи про малину"}""")
        // single() fails the test unless exactly one session exists, the one the message above
        // created.
        val sessionId = JsonParser.parseString(app.backend("GET", "/api/sessions"))
            .asJsonObject["sessions"].asJsonArray.single().asJsonObject["id"].asString
        app.backend("POST", "/api/chat/sessions/$sessionId/share", "{}")

        openMemorySection("Ссылки")
        app.tapTag("deleteSharedLinkBtn")
        app.waitForText("Отозвать общую ссылку?")
        app.tapText("Отозвать")
        app.waitForText("Ссылка отозвана")
        assertEquals(0, JsonParser.parseString(app.backend("GET", "/api/chat/shared-links")).asJsonObject["links"].asJsonArray.size())
    }

    private fun openMemorySection(title: String) {
        app.signIn()
        app.launch()
        app.openTab("Ещё")
        app.tapText("Память")
        app.waitForText("Факты")
        // performScrollTo comes first because the section title may lie outside the visible part
        // of the screen.
        app.texts(title).onFirst().performScrollTo().performClick()
    }
}
