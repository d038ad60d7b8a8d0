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
 * Each lambda is a top-level val, so it is created once and every composition reuses the same
 * instance. The red colour is read from the current theme at composition time, so it follows
 * whatever palette is provided.
 */
internal val lambda_326438249: @Composable RowScope.() -> Unit = {
    Text("Удалить", color = LocalErmColors.current.red)
}

internal val lambda_1894508245: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val lambda_992570608: @Composable () -> Unit = {
    Text("Удалить курс?")
}

internal val lambda_44439793: @Composable () -> Unit = {
    Text("Карточки, тесты и прогресс этого курса будут удалены с устройства.")
}

/**
 * The LazyItemScope receiver means this can only be used as an item inside a lazy list, here as a
 * section header.
 */
internal val lambda_1519487305: @Composable LazyItemScope.() -> Unit = {
    Text(
        "МОИ КУРСЫ",
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = LocalErmColors.current.inkMute,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal val lambda_73694417: @Composable RowScope.() -> Unit = {
    Text("Выбрать файл", fontWeight = FontWeight.Bold)
}

internal val lambda_328779693: @Composable RowScope.() -> Unit = {
    Text("Вставить текст")
}

internal val lambda_869861955: @Composable RowScope.() -> Unit = {
    Text("Показать ответ", fontWeight = FontWeight.Bold)
}

internal val lambda_1060013294: @Composable RowScope.() -> Unit = {
    Text("К курсу")
}

internal val lambda_991586047: @Composable () -> Unit = {
    Text("Название курса")
}

internal val lambda_582923240: @Composable () -> Unit = {
    Text("Учебный текст")
}

internal val lambda_537938243: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val lambda_1148735099: @Composable RowScope.() -> Unit = {
    Text("Создать", fontWeight = FontWeight.Bold)
}
