/*
 * Keeps the viewer's icon and button contents as vals of one object, so each lambda is created
 * once and reused on every recomposition. The copy icon fits an icon slot, and the RowScope
 * lambdas fill Material3 button content slots.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Reusable composable icons and labels for the media gallery viewer. */
internal object MediaGalleryViewerSingletons {

    /**
     * Unlike the icons with a null description, this one sets contentDescription, so screen
     * readers announce it; its tint is fixed white at 72% alpha and does not follow the theme.
     */
    internal val copyPromptIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.ContentCopy,
            contentDescription = "Копировать промпт",
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.72f),
        )
    }

    internal val goToChatLabel: @Composable RowScope.() -> Unit = {
        Text("Перейти в чат", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Lays out the icon, an 8.dp gap and the text in the button's row.
     */
    internal val retryButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text("Повторить")
    }
}
