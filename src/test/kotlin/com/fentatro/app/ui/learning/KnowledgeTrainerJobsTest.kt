package com.fentatro.app.ui.learning

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import com.fentatro.app.MainActivity
import com.fentatro.app.ui.chat.ChatViewModelTest
import java.io.ByteArrayInputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The knowledge trainer's jobs once a course exists: review, quiz, delete, and new courses from text and a file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class KnowledgeTrainerJobsTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun courseIsReviewedQuizzedAndDeleted() {
        openCourseFromChat()
        app.tapText("Показать ответ")
        app.tapText("Хорошо")
        app.texts("К курсу").onFirst().performClick()
        app.waitForText("к повторению 5", substring = true)

        app.tapText("Тест")
        app.waitForText("Какое слово стоит на месте пропуска", substring = true)
        app.texts("хлоропластах").onFirst().performClick()
        app.waitForText("В тексте сказано", substring = true)
        app.tapText("Дальше")
        app.texts("К курсу").onFirst().performClick()

        app.tapText("Удалить")
        app.waitForText("Удалить курс?")
        app.compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        app.waitForText("Курс удалён")
        // The list follows the database, whose change reaches it after the notice.
        app.waitUntil { app.texts("МОИ КУРСЫ").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newCoursesAreMadeFromTextAndFromAFile() {
        Robolectric.setupContentProvider(ChatViewModelTest.NamedDocumentProvider::class.java, "com.fentatro.test.documents")
        val file = Uri.parse("content://com.fentatro.test.documents/document/1")
        shadowOf(app.application.contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream(GEOGRAPHY.toByteArray()) }
        openCourseFromChat()
        // Back from the course leads to the course list, where courses are made.
        app.tapDescription("Назад")
        app.tapText("Вставить текст")
        app.compose.onNode(hasSetTextAction() and hasText("Название курса")).performTextInput("Луна")
        app.compose.onNode(hasSetTextAction() and hasText("Учебный текст")).performTextInput(MOON)
        app.tapText("Создать")
        app.waitForText("Курс готов")
        // The course takes the title typed in the form.
        app.waitUntil { app.compose.onAllNodes(hasText("Луна") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        app.tapDescription("Назад")
        app.tapText("Выбрать файл")
        app.answerActivityForResult(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(file))
        app.waitForText("Курс готов")
        app.waitForText("Тренажёр: волга", substring = true)
        app.tapDescription("Назад")
        app.waitForText("notes.txt · к повторению", substring = true)
    }

    @Test
    fun backFromTheTrainerShowsTheSameChat() {
        app.signIn()
        app.launch()
        app.openTab("Чат")
        app.tags("chat-composer").onFirst().performTextInput("Сделай тренажёр по тексту: $PLANETS")
        app.tapTag("chat-send")
        app.tapText("Открыть курс")
        app.waitForText("Что пропущено", substring = true)
        // Back from the course leads to the course list, and back from there to the Чат tab's conversation.
        app.pressBackFinishes()
        app.pressBackFinishes()
        app.waitForText("Открыть курс")
    }

    /** Asks the chat for a course, as i19b's chat test does, and opens it in the trainer. */
    private fun openCourseFromChat() {
        app.signIn()
        app.launch(
            Intent(Intent.ACTION_SEND).setClassName(app.application, MainActivity::class.java.name).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Сделай тренажёр по тексту: $PHOTOSYNTHESIS"),
        )
        app.waitForText("Сделай тренажёр по тексту", substring = true)
        app.tapTag("chat-send")
        app.tapText("Открыть курс")
        app.waitForText("Что пропущено", substring = true)
    }

    private companion object {
        const val PHOTOSYNTHESIS = "Фотосинтез происходит в хлоропластах растений. Хлорофилл поглощает солнечный свет. " +
            "Растения выделяют кислород в атмосферу. Углекислый газ поступает через устьица листьев. " +
            "Глюкоза служит источником энергии. Вода поднимается по стеблю от корней."
        // Short enough for the composer's six lines: a longer text typed at once scrolls the tabs' pager to Ещё.
        const val PLANETS = "Луна светит ночью. Марс кажется красным. Венера сияет ярко. Сатурн носит кольца. " +
            "Юпитер очень велик. Меркурий ближе всех."
        const val MOON = "Луна вращается вокруг Земли за двадцать семь суток. Приливы вызывает притяжение Луны. " +
            "Поверхность покрыта кратерами от метеоритов. Атмосферы на Луне практически нет. " +
            "Первые люди высадились на Луну в тысяча девятьсот шестьдесят девятом году. Лунный грунт называют реголитом."
        const val GEOGRAPHY = "Волга впадает в Каспийское море. Байкал считается глубочайшим озером планеты. " +
            "Эльбрус остаётся высочайшей вершиной Европы. Енисей течёт через Сибирь на север. " +
            "Камчатка славится действующими вулканами. Тундра занимает северное побережье страны."
    }
}
