/*
 * Holds two shared composable lambdas for the currency dashboard widget, created once and reused
 * on every call. One is a bare text that shows "Сумма". The other is row content for a retry
 * action: a 17 dp refresh icon, a 6 dp gap and the label "Повторить". Because the icon's content
 * description is null, screen readers skip it and read only the text.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsCurrencyDashboardWidgetKt {
    /**
     * This value has no receiver, unlike the row content below, so it fits a slot typed as a plain
     * composable lambda.
     */
    internal val `lambda$-835090518`: @Composable () -> Unit = {
        Text("Сумма")
    }

    // Content of the retry button: refresh icon followed by the label
    internal val `lambda$-1389345805`: @Composable RowScope.() -> Unit = {
        Icon(
            /* imageVector = */
            Icons.Outlined.Refresh,
            /* contentDescription = */
            null,
            /* modifier = */
            Modifier.size(17.dp)
        )
        Spacer(/* modifier = */
            Modifier.width(6.dp)
        )
        Text(/* text = */
            "Повторить"
        )
    }
}
