package com.fentatro.app.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The brief's schedule page: a theme added in its themes section, and that tune undone on the next visit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BriefSettingsSectionsTest {
    @get:Rule
    val app = AppUnderTest()

    private fun openSchedule() {
        // The tab's list composes the rows in view only, so it is scrolled to the reports row.
        val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        app.compose.onNode(list and hasAnyDescendant(hasText("Голос Ермолая")))
            .performScrollToNode(hasText("Отчёты"))
        app.tapText("Отчёты")
        app.tapText("Расписание")
        app.waitForText("Свободные темы")
    }

    private fun tapScrolled(text: String) = app.texts(text).onFirst().performScrollTo().performClick()

    @Test
    fun aThemeIsAddedAndTheTuneUndone() {
        app.signIn()
        app.launch()
        app.openTab("Ещё")
        openSchedule()

        app.compose.onNode(hasSetTextAction() and hasText("Новая тема")).performScrollTo().performTextInput("Шахматы")
        tapScrolled("Добавить")
        app.waitForText("Шахматы")
        app.waitUntil {
            app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .fetchSemanticsNodes().isEmpty()
        }

        // Opened again, the page offers to undo the last tune, which takes the theme away.
        assertFalse(app.pressBackFinishes())
        openSchedule()
        tapScrolled("Отменить")
        app.waitForText("Нет тем")
        app.waitUntil { app.texts("Шахматы").fetchSemanticsNodes().isEmpty() }
    }
}
