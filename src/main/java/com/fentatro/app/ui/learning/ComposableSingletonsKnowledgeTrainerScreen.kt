/*
 * Top-level composable lambdas that hold the fixed Russian labels and texts used by the knowledge
 * trainer UI. Each value is built once and can be passed straight into button, dialog, text field
 * or lazy list slots, so its receiver type decides which slot accepts it.
 */
package com.fentatro.app.ui.learning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * The RowScope receiver fits button content slots, and the red colour is read from LocalErmColors
 * when it composes, so it follows the surrounding theme.
 */
internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить", color = LocalErmColors.current.red)
}

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

/**
 * The receiverless form fits dialog title, dialog text and text field label slots.
 */
internal val deleteCourseTitle: @Composable () -> Unit = {
    Text("Удалить курс?")
}

internal val deleteCourseText: @Composable () -> Unit = {
    Text("Карточки, тесты и прогресс этого курса будут удалены с устройства.")
}

/**
 * The LazyItemScope receiver lets this header go straight into a lazy list as item content.
 */
internal val myCoursesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "МОИ КУРСЫ",
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = LocalErmColors.current.inkMute,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal val chooseFileLabel: @Composable RowScope.() -> Unit = {
    Text("Выбрать файл", fontWeight = FontWeight.Bold)
}

internal val pasteTextLabel: @Composable RowScope.() -> Unit = {
    Text("Вставить текст")
}

internal val showAnswerLabel: @Composable RowScope.() -> Unit = {
    Text("Показать ответ", fontWeight = FontWeight.Bold)
}

internal val backToCourseLabel: @Composable RowScope.() -> Unit = {
    Text("К курсу")
}

internal val courseTitleFieldLabel: @Composable () -> Unit = {
    Text("Название курса")
}

internal val studyTextFieldLabel: @Composable () -> Unit = {
    Text("Учебный текст")
}

internal val cancelTextDialogLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val createCourseLabel: @Composable RowScope.() -> Unit = {
    Text("Создать", fontWeight = FontWeight.Bold)
}
