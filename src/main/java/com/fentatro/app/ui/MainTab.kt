/*
 * Defines the main tabs as route, label and icon triples, with one fixed ordered list and a route
 * set derived from that list.
 */
package com.fentatro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector

data class MainTab(
    val route: String,
    val label: String,
    val icon: ImageVector
) {
    companion object {
        /**
         * listOf keeps declaration order, so index 0 is "fentatro", 1 "chat", 2 "more".
         */
        val items = listOf(
            MainTab("fentatro", "Ермолай", Icons.Outlined.AutoAwesome),
            MainTab("chat", "Чат", Icons.Outlined.ChatBubbleOutline),
            MainTab("more", "Ещё", Icons.Outlined.MoreHoriz)
        )
        /**
         * Built from items in its declared order, so it holds one entry per distinct route; a
         * duplicate route would collapse, leaving fewer entries than tabs.
         */
        val routes = items.map { it.route }.toSet()
    }
}
