/*
 * Renders one HealthInsight as a rounded card, with an icon in a soft circular chip on the left
 * and a bold title above a lighter body on the right. Colors come from LocalErmColors, and the
 * card is clickable only when an onClick callback is passed.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.domain.health.HealthInsight
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun HealthInsightCard(
    insight: HealthInsight,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(24.dp)
    // Background, border and clip share one 24dp shape, and clip comes before clickable so the
    // ripple stays inside the rounded corners. Padding comes last, so the touch area covers the
    // whole card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.lineHi, shape)
            .clip(shape)
            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(colors.chipSoft, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is a text string drawn at 25sp, centered in a 42dp circle.
            Text(insight.icon, fontSize = 25.sp)
        }
        // weight(1f) gives the text column the width left after the icon and the 13dp gap, so long
        // text wraps beside the icon.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = insight.title,
                color = colors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = insight.body,
                color = colors.inkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
