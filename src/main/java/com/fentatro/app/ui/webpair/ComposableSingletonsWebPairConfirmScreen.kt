package com.fentatro.app.ui.webpair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the cancel TextButton.
internal val lambda1828913107: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
