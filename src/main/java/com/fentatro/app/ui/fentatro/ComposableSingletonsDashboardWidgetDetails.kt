/*
 * Holds fixed composable lambdas as single shared instances. Five of them draw nothing at all. The
 * other four run in a RowScope and each shows one text label: a bold "Обсудить" or a semibold
 * "Закрыть".
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Because these are vals of an object, each lambda is built once, and the same instance is handed
 * to every caller.
 */
object `ComposableSingletons$DashboardWidgetDetailsKt` {

    /* ---------------- Empty content slots ---------------- */

    internal val `lambda$295985806`: @Composable () -> Unit = {}

    /**
     * Same empty body as the lambda above but a separate instance, so a reference comparison
     * between the two is false.
     */
    internal val `lambda$_368472882`: @Composable () -> Unit = {}

    internal val `lambda$_486251265`: @Composable () -> Unit = {}

    internal val `lambda$1482020226`: @Composable () -> Unit = {}

    internal val `lambda$1658790628`: @Composable () -> Unit = {}

    /* ---------------- RowScope slots ---------------- */

    @Suppress("ComposableNaming")
    internal val `lambda$_858267488`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Обсудить",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Draws exactly the same as the previous slot, yet it is its own instance.
     */
    @Suppress("ComposableNaming")
    internal val `lambda$_727043767`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Обсудить",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * SemiBold sits one weight step below the Bold used by the two labels above.
     */
    @Suppress("ComposableNaming")
    internal val `lambda$_1178963746`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Закрыть",
            fontWeight = FontWeight.SemiBold
        )
    }

    @Suppress("ComposableNaming")
    internal val `lambda$_2105024633`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Закрыть",
            fontWeight = FontWeight.SemiBold
        )
    }
}
