/*
 * Draws a tappable rounded panel with a title, a caption reading "done из total · percent% arrow"
 * and a progress bar that fills from the left. One clamped fraction drives both the percentage in
 * the caption and the width of the filled inner bar, so the text and the bar always agree. All
 * colors are read from LocalErmColors.current, and a tap anywhere on the panel calls onTap.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import kotlin.math.roundToInt

/**
 * An orange→green progress bar with a `done/total` fraction and usefulness %.
 * ([improving] flips the arrow.)
 */
@Composable
fun UsefulnessBar(
    done: Int,
    total: Int,
    improving: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A total of zero or less gives 0 rather than a NaN or infinite ratio. The clamp keeps the
    // fraction in 0..1, so done above total cannot overflow the bar: done=7, total=5 gives 1.4,
    // which becomes 1.0.
    val fraction = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    // For 2 of 3 the fraction is 0.6667, which becomes 66.67 and rounds to 67.
    val percent = (fraction * 100).roundToInt()
    // Modifier order matters here: clip comes before clickable so the tap ripple stays inside the
    // rounded corners, and padding comes last so the inset sits inside the clickable, drawn area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LocalErmColors.current.ringsPanelBg, RoundedCornerShape(24.dp))
            .border(
                width = 1.dp,
                color = LocalErmColors.current.ringsPanelBorder,
                shape = RoundedCornerShape(24.dp),
            )
            .clip(RoundedCornerShape(24.dp))
            .clickable(onClick = onTap)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Ермолай полезен",
                color = LocalErmColors.current.ringsInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Shows done and total as given, not clamped, so "7 из 5 · 100%" can appear. The arrow
            // points up when improving and down otherwise.
            Text(
                text = "$done из $total · $percent% ${if (improving) "↑" else "↓"}",
                color = LocalErmColors.current.ringsInkMute,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The track is a full-width 12dp pill with a faint ink tint, and TopStart anchors the fill
        // at its left edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .background(
                    LocalErmColors.current.ringsInk.copy(alpha = 0.06f),
                    RoundedCornerShape(100.dp),
                )
                .border(
                    width = 1.dp,
                    color = LocalErmColors.current.ringsPanelBorder,
                    shape = RoundedCornerShape(100.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill's width is the fraction of the track's width, so at fraction 0 it has no
            // width and only the track shows.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(12.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(LocalErmColors.current.ringsOrange, LocalErmColors.current.ringsGreen),
                        ),
                        RoundedCornerShape(100.dp),
                    ),
            )
        }
    }
}
