/*
 * Draws the revoke icon for one shared chat link, muted while that link's revoke action is
 * running.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentatro.app.domain.models.SharedChatLink
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
private fun SharedLinkIcon(
    link: SharedChatLink,
    busyAction: String?,
) {
    Icon(
        Icons.Outlined.LinkOff,
        "Отозвать общую ссылку",
        modifier = Modifier.size(18.dp),
        tint = if (busyAction == "revoke-link-${link.sessionId}") {
            LocalErmColors.current.inkMute
        } else {
            LocalErmColors.current.red
        },
    )
}
