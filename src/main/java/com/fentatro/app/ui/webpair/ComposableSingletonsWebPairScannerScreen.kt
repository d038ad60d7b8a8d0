package com.fentatro.app.ui.webpair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentatro.app.ui.theme.LocalErmColors

// Content of the cancel TextButton.
internal val lambda51775121: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отмена",
        color = LocalErmColors.current.accentForeground,
    )
}

// Content of the button that opens the settings.
internal val lambda96255404: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Settings, contentDescription = null)
    Text(text = "Открыть настройки", modifier = Modifier.padding(start = 8.dp))
}

// Content of the retry button.
internal val lambda1407268263: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}
