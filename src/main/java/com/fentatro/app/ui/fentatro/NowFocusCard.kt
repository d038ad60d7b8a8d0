/*
 * Draws a rounded card that summarizes a NowFocus value. The card has a tinted circle holding its
 * icon, a text column with the eyebrow, title and optional subtitle, and up to two pill buttons.
 * Every color comes from LocalErmColors, so the card follows whatever palette the theme provides.
 * The buttons only forward taps to the focus's optional actions, and the card keeps no state of
 * its own.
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
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun NowFocusCard(focus: NowFocus) {
    // Read once per composition, and every color below is taken from this palette.
    val ring = LocalErmColors.current
    // The 18dp padding sits inside the 1dp border, and the 14dp spacing separates the header row
    // from the button row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ring.ringsPanelBg, RoundedCornerShape(24.dp))
            .border(1.dp, ring.ringsOrange.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(ring.ringsOrange.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon is a string drawn as text at 24sp, so it appears as a glyph centered in
                // the 46dp circle rather than as an image.
                Text(focus.icon, fontSize = 24.sp)
            }
            // weight(1f) gives the text column all the width left after the 46dp circle and the
            // 13dp gap, so a long title wraps instead of widening the row.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Text(focus.eyebrow, color = ring.ringsOrange, fontWeight = FontWeight.Black, fontSize = 11.sp)
                Text(focus.title, color = ring.ringsInk, fontWeight = FontWeight.Black, fontSize = 20.sp)
                // A null subtitle and an empty one both skip this Text, so no blank line or extra
                // 4dp gap appears under the title.
                if (!focus.subtitle.isNullOrEmpty()) {
                    Text(
                        focus.subtitle,
                        color = ring.ringsInkMute,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp
                    )
                }
            }
        }
        // When neither label is set, the button row is left out entirely, which also drops the
        // 14dp spacing above it.
        if (focus.primaryLabel != null || focus.secondaryLabel != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A label with no matching action still draws a clickable pill, and the null-safe
                // invoke turns the tap into a no-op. Clip comes before clickable so the ripple
                // stays inside the pill shape, and padding comes after clickable so the whole
                // padded area takes taps.
                focus.primaryLabel?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .background(ring.ringsOrange, RoundedCornerShape(100.dp))
                            .clip(RoundedCornerShape(100.dp))
                            .clickable { focus.primaryAction?.invoke() }
                            .padding(horizontal = 18.dp, vertical = 11.dp),
                        color = ring.ringsBg,
                        fontWeight = FontWeight.Black,
                        fontSize = 14.sp
                    )
                }
                // The outlined variant uses the panel background and a border to set it apart from
                // the filled primary pill, and it can appear alone when only the secondary label
                // is set.
                focus.secondaryLabel?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .background(ring.ringsPanelBg, RoundedCornerShape(100.dp))
                            .border(1.dp, ring.ringsPanelBorder, RoundedCornerShape(100.dp))
                            .clip(RoundedCornerShape(100.dp))
                            .clickable { focus.secondaryAction?.invoke() }
                            .padding(horizontal = 18.dp, vertical = 11.dp),
                        color = ring.ringsInk,
                        fontWeight = FontWeight.Black,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
