/*
 * Shared Compose building blocks for the "more" screen: a titled section card, its title label, a
 * divider between rows inside a card, and a centered version footer. Each reads its colors from
 * LocalErmColors, so they must be composed under a theme that provides that local.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

@Composable
fun Section(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalErmColors.current
    // One shape value feeds both the surface and the clip, so the outline and the clipped rows
    // share the same rounded corners.
    val sectionShape = RoundedCornerShape(20.dp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        // The clip comes after the surface so the rows inside are cut to the rounded card, and
        // zero spacing stacks the rows edge to edge with GroupDivider between them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .softNeumorphicSurface(
                    color = colors.paper,
                    outlineColor = colors.line,
                    shape = sectionShape,
                    elevation = 9.dp,
                )
                .clip(sectionShape),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            content = content,
        )
    }
}

@Composable
fun SectionTitle(title: String) {
    val colors = LocalErmColors.current
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 4.dp),
        color = colors.inkMute,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun GroupDivider() {
    // The 56dp start inset leaves the line's left edge clear of the rows above and below it. The
    // gradient fades in over the first 12% of the remaining width, thins from alpha 0.64 to 0.42,
    // then fades out over the last 18%. On a 356dp row, the line is 300dp wide and reaches full
    // strength 36dp after its start.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .padding(start = 56.dp)
            .background(
                Brush.horizontalGradient(
                    0.00f to Color.Transparent,
                    0.12f to LocalErmColors.current.line.copy(alpha = 0.64f),
                    0.82f to LocalErmColors.current.line.copy(alpha = 0.42f),
                    1.00f to Color.Transparent,
                ),
            ),
    )
}

@Composable
internal fun AppVersionFooter() {
    val colors = LocalErmColors.current
    // The full width plus centered alignment keeps the label in the middle of its parent.
    Text(
        text = "Версия 0.3.51 (99385)",
        modifier = Modifier.fillMaxWidth(),
        color = colors.inkMute,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
