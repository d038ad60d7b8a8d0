/*
 * Holds one composable lambda that shows a fixed text label inside a row-scoped slot; because it
 * sits in an object, one instance is created and reused.
 */
package com.fentatro.app.ui.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMailProviderPickerKt {
    // Content of the disconnect button
    internal val `lambda$295304077`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c")
    }
}
