/*
 * Renders one settings row whose switch sets the caller's checked flag and also decides whether a
 * second row with a label and a time entry appears beneath it. The composable keeps no state of
 * its own. The checked and time values come in as parameters, and each change goes back out
 * through onCheckedChange or onTimeChange, so the caller must pass the new values back in. Colours
 * and the reduced-motion flag come from composition locals, so the row follows whatever theme and
 * motion setting the enclosing tree provides.
 */
package com.fentatro.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis

// Icon, title and subtitle with an on/off switch; while switched on, a labelled
// time field expands below the row.
@Composable
internal fun DeliveryWindowRow(
    kind: FlowIconKind,
    title: String,
    subtitle: String,
    checked: Boolean,
    time: String,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    onTimeChange: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // The reduced-motion flag and a 180 ms base go into motionDurationMillis, and its one result
    // drives all four tweens below, so fading and resizing always finish together.
    val animationDurationMillis = motionDurationMillis(reduceAnimations, 180)

    // The 10 dp spacing applies only between children that are laid out, so the gap above the time
    // row comes and goes with the time row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // The icon sits centred on a 36 dp tile with 11 dp corners, filled with the chip
            // colour at 76% alpha.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(colors.chip.copy(alpha = 0.76f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center,
            ) {
                FlowLineIcon(kind = kind, color = colors.accentIcon, modifier = Modifier.size(18.dp))
            }
            // Because of weight(1f), this text column takes whatever width is left after the 36 dp
            // tile, the switch and the two 11 dp gaps, so long titles wrap instead of pushing the
            // switch off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    title,
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp,
                )
                Text(
                    subtitle,
                    color = colors.inkMute,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // The switch only reports the requested value; its position changes once the caller
            // passes that value back as checked.
            Switch(checked = checked, onCheckedChange = onCheckedChange, colors = switchColors())
        }
        // The enter transition fades in while expanding from the top edge, and the exit fades out
        // while shrinking toward the top. Because both are anchored at the top, the header row
        // above stays still while the time row animates.
        AnimatedVisibility(
            visible = checked,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = animationDurationMillis,
                    easing = FentatroMotion.StandardEasing,
                ),
            ) + expandVertically(
                animationSpec = tween(
                    durationMillis = animationDurationMillis,
                    easing = FentatroMotion.StandardEasing,
                ),
                expandFrom = Alignment.Top,
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = animationDurationMillis,
                    easing = FentatroMotion.ExitEasing,
                ),
            ) + shrinkVertically(
                animationSpec = tween(
                    durationMillis = animationDurationMillis,
                    easing = FentatroMotion.ExitEasing,
                ),
                shrinkTowards = Alignment.Top,
            ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Because of weight(1f), the label fills the spare width, which pushes the time
                // field to the row's end.
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = colors.inkMute,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
                // The time string and its callback pass through unchanged, and this row does no
                // parsing or checking of the value.
                TimeField(time, onTimeChange)
            }
        }
    }
}
