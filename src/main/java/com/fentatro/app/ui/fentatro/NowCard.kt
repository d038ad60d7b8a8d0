/*
 * Renders one highlighted card for an upcoming item. It formats the epoch-millisecond time as a
 * Russian-locale hours:minutes clock, derives a relative countdown from the current system time,
 * and shows an icon badge beside a column of label, title and time line. Both values are
 * recomputed only on recomposition, so the countdown does not tick by itself.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun NowCard(title: String, timeMillis: Long) {
    val colors = LocalErmColors.current
    // Uses the device default time zone, since SimpleDateFormat is built without one.
    val time = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(timeMillis))
    // Integer division truncates, so 90 seconds ahead gives 1 minute, and any past time is clamped
    // to 0, which shows as immediate.
    val minutes = ((timeMillis - System.currentTimeMillis()) / 60_000L).coerceAtLeast(0L)
    val relative = when {
        minutes < 1L -> "прямо сейчас"
        minutes < 60L -> "через $minutes мин"
        // Whole hours drop the minutes part: 120 minutes gives "через 2 ч", while 150 minutes
        // falls to the else branch as "через 2 ч 30 мин".
        minutes % 60L == 0L -> "через ${minutes / 60L} ч"
        else -> "через ${minutes / 60L} ч ${minutes % 60L} мин"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.ringsPanelBg, RoundedCornerShape(24.dp))
            .border(1.dp, colors.ringsOrange.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(42.dp).background(colors.ringsOrange.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("\u26a1", fontSize = 20.sp)
        }
        // The weight gives the text column all the width left after the fixed 42dp badge and
        // spacing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("СЕЙЧАС", color = colors.ringsOrange, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(
                title,
                color = colors.ringsInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2
            )
            Text(
                "$time · $relative",
                color = colors.ringsInkMute,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
