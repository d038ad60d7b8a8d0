/*
 * Builds the shared settings header row from the theme palette: the back button at its own width,
 * then a text column that fills the rest of the row.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.theme.LocalErmColors

// Settings header: a back button beside a title and a one-line subtitle.
@Composable
internal fun SettingsScreenHeader(title: String, subtitle: String, onBack: () -> Unit) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        CanonicalBackButton(onClick = onBack)
        // weight(1f) gives the column only the width left after the button and the 14dp gap, so a
        // long subtitle is cut off instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The title has no line limit, so a long title wraps onto more lines and makes the
            // header taller.
            Text(title, color = colors.ink, fontSize = 27.sp, fontWeight = FontWeight.Bold)
            Text(
                subtitle,
                color = colors.inkMute,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
