package com.fentatro.app.ui.projects

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import com.google.gson.JsonParser
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Projects from the chat's drawer: created there, opened, and given the account's chats and notes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DrawerProjectsTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun projectIsCreatedFromTheDrawerGetsAChatMovedInAndANote() {
        app.backend("POST", "/api/chat/send", """{"message":"Расскажи про малину"}""")
        app.signIn()
        app.launch()
        app.tapText("Чат")
        // The drawer's list is loaded with the chat, before the drawer first opens.
        app.waitForText("Расскажи про малину")
        app.tapDescription("Список чатов")

        app.tapText("Создать проект")
        typeInDialog("Название", "Отпуск")
        app.tapText("Сохранить")
        app.waitForText("📁 Отпуск")

        // The chat goes into the project on the server, then in the drawer.
        app.tapDescription("Действия с чатом")
        app.tapText("В проект")
        app.waitForText("Переместить в проект")
        app.compose.onNode(hasText("📁 Отпуск") and hasAnyAncestor(isDialog())).performClick()
        app.waitForText("Чат добавлен в проект")
        val session = JsonParser.parseString(app.backend("GET", "/api/sessions")).asJsonObject["sessions"].asJsonArray.single()
        assertFalse(session.asJsonObject["project_id"].isJsonNull)

        // The project's card opens the project with its chat; a note is added there.
        app.tapText("📁 Отпуск")
        app.waitForText("+ Добавить заметку")
        app.waitForText("Расскажи про малину")
        app.tapText("+ Добавить заметку")
        typeInDialog("Заголовок", "Снаряжение")
        typeInDialog("Текст заметки", "Палатка и спальник")
        app.tapText("Сохранить")
        app.waitForText("Палатка и спальник")
    }

    private fun typeInDialog(label: String, text: String) {
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }
}
