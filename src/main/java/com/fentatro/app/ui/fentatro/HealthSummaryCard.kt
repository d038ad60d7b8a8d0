/*
 * Renders a health card from a HealthAccessState and a HealthSnapshot. HealthSummaryCard checks
 * the access state first. With no permission or no Health Connect, it shows only a compact
 * clickable row wired to the matching callback. Otherwise it draws a header with a refresh control
 * and a body chosen by state. In READY, HealthMetrics turns snapshot values into three RingMetric
 * tiles, each drawing a ProgressArc, plus a sleep and distance row scaled against the file-level
 * goal constants.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.health.HealthSnapshot
import com.fentatro.app.ui.onboarding.screens.FentatroLogoMark
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.NumberFormat
import java.util.Locale

/**
 * Callers own every callback; the card only decides which one a tap reaches. isLoading disables
 * the refresh button, so repeated taps can't fire onRefresh while a load is running.
 */
@Composable
fun HealthSummaryCard(
    state: HealthAccessState,
    snapshot: HealthSnapshot,
    onRequestPermission: () -> Unit,
    onInstallHealthConnect: () -> Unit,
    isLoading: Boolean = false,
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Both states return early with the compact row, so the full panel and header never appear for
    // them. UNAVAILABLE routes the tap to onInstallHealthConnect and NO_PERMISSION routes it to
    // onRequestPermission.
    if (state == HealthAccessState.NO_PERMISSION || state == HealthAccessState.UNAVAILABLE) {
        CompactHealthConnectRow(
            title = "Подключи здоровье",
            subtitle = if (state == HealthAccessState.UNAVAILABLE) "Health Connect недоступен" else "Сон, шаги и активность",
            onClick = if (state == HealthAccessState.UNAVAILABLE) onInstallHealthConnect else onRequestPermission,
            modifier = modifier
        )
        return
    }
    val colors = LocalErmColors.current
    // Only READY gets the short "today" subtitle. Any other state that gets past the early return,
    // such as CHECKING, gets the longer prompt text.
    val subtitle = if (state == HealthAccessState.READY) {
        "Сегодня"
    } else {
        "Подключи здоровье — смогу учитывать сон и активность"
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.ringsPanelBg, RoundedCornerShape(22.dp))
            .border(1.dp, colors.ringsPanelBorder, RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            FentatroLogoMark(size = 42)
            // weight(1f) gives the title column the spare width, pushing the heart rate and the
            // refresh button to the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text("Здоровье", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Text(subtitle, color = colors.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
            }
            // heartRate is nullable in the snapshot. When it is null the text is left out entirely
            // rather than shown as a placeholder.
            snapshot.heartRate?.let { heartRate ->
                Text(
                    text = "$heartRate bpm",
                    color = colors.ringsOrange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // The spinner replaces the icon while isLoading is true and the button is disabled, so
            // the user sees a load in progress and can't queue another refresh.
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.size(40.dp),
                enabled = !isLoading
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(19.dp),
                        color = colors.accentForeground,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = "Обновить данные здоровья",
                        modifier = Modifier.size(21.dp),
                        tint = colors.inkSoft,
                    )
                }
            }
        }

        // The body below the header follows the state. CHECKING gets a message without a button
        // because its actionLabel is null, and READY gets the metrics.
        when (state) {
            HealthAccessState.CHECKING -> HealthStateMessage(
                title = "Проверяю Health Connect",
                body = "Секунду, уточняю доступ к данным здоровья.",
                actionLabel = null,
                onAction = {},
            )
            HealthAccessState.UNAVAILABLE -> HealthStateMessage(
                title = "Health Connect недоступен",
                body = "Установи или обнови Health Connect, чтобы Ермолай видел активность и сон.",
                actionLabel = "Установить",
                onAction = onInstallHealthConnect,
            )
            HealthAccessState.NO_PERMISSION -> HealthStateMessage(
                title = "Нет доступа к данным здоровья",
                body = "Разреши чтение шагов, сна, пульса, калорий, дистанции и тренировок.",
                actionLabel = "Разрешить",
                onAction = onRequestPermission,
            )
            HealthAccessState.READY -> HealthMetrics(snapshot = snapshot)
        }
    }
}

/**
 * A single-line entry point shown instead of the full card when health data can't be read. The
 * whole row is the tap target.
 */
@Composable
private fun CompactHealthConnectRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(colors.ringsPanelBg, RoundedCornerShape(18.dp))
            .border(1.dp, colors.ringsPanelBorder, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(colors.accent.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("+", color = colors.accentForeground, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // maxLines = 1 on both texts keeps them inside the fixed 56dp row height.
            Text(title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(subtitle, color = colors.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Text("→", color = colors.accentForeground, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Lays out the READY body. Each ring's progress is the raw ratio of a snapshot value to its goal;
 * clamping to the ring's range happens later in RingMetric.
 */
@Composable
private fun HealthMetrics(snapshot: HealthSnapshot) {
    val colors = LocalErmColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
	            // steps is a Long divided by a Double goal, so the ratio is a Double. 6,000 steps
	            // give 0.75, and 12,000 give 1.5 before clamping.
	            RingMetric(
	                label = "Шаги",
	                value = formatInt(snapshot.steps),
	                progress = snapshot.steps / STEPS_GOAL,
	                modifier = Modifier.weight(1f)
	            )
	            // The label truncates calories with toInt while progress keeps the fraction. For
	            // example, 250.7 shows as 250 but fills about 0.63 of the ring (250.7 / 400).
	            RingMetric(
	                label = "Активные ккал",
	                value = snapshot.activeCalories.toInt().toString(),
	                progress = snapshot.activeCalories / ACTIVE_CALORIES_GOAL,
	                modifier = Modifier.weight(1f)
	            )
	            RingMetric(
	                label = "Активные минуты",
	                value = snapshot.exerciseMinutes.toString(),
	                progress = snapshot.exerciseMinutes / EXERCISE_MINUTES_GOAL,
	                modifier = Modifier.weight(1f)
	            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface2, RoundedCornerShape(16.dp))
                .padding(13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(colors.accent.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("zZ", color = colors.accentForeground, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Сон", color = colors.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(formatMinutes(snapshot.sleepMinutes), color = colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            // Meters become kilometers with one decimal, and coerceAtLeast stops a negative
            // distance from printing with a minus sign. For example, 2,500 m gives 2.5, printed as
            // "2,5" in the Russian locale.
            Text(
                "${formatOne((snapshot.distanceMeters / 1000.0).coerceAtLeast(0.0))} км",
                color = colors.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The fixed 128dp height with SpaceBetween keeps the ring at the top and the label at the bottom.
 * This lines the three tiles up regardless of label length.
 */
@Composable
private fun RingMetric(
    label: String,
    value: String,
    progress: Double,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = modifier
            .height(128.dp)
            .background(colors.surface2, RoundedCornerShape(16.dp))
            .padding(9.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(66.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Clamping bounds the sweep to 0..1, so values over the goal draw a full ring and
            // negative ones draw none. The Text comes after the Canvas in the Box, so it is drawn
            // on top of the ring.
            ProgressArc(progress = progress.coerceIn(0.0, 1.0).toFloat(), color = ringColor(label))
            Text(
                text = value,
                color = colors.ringsInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }
        Text(
            text = label,
            color = colors.inkSoft,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
        )
    }
}

/**
 * Draws a gauge in two passes: a full-length track arc, then a colored arc over it from the same
 * start angle.
 */
@Composable
private fun ProgressArc(progress: Float, color: Color) {
    val ringsTrack = LocalErmColors.current.ringsTrack
    Canvas(modifier = Modifier.size(66.dp)) {
        val stroke = 7.dp.toPx()
        // The arc box is shrunk by one stroke width because a stroke is centered on its path. On a
        // 66dp canvas with a 7dp stroke the box is 59dp, leaving 3.5dp on each side so the stroke
        // and round caps stay inside the canvas.
        val size = Size(this.size.minDimension - stroke, this.size.minDimension - stroke)
        val topLeft = Offset((this.size.width - size.width) / 2f, (this.size.height - size.height) / 2f)
        // Angles run clockwise from the 3 o'clock direction. Starting at 140° and sweeping 260°
        // ends at 40°, leaving a 100° opening centered at the bottom.
        drawArc(
            color = ringsTrack,
            startAngle = 140f,
            sweepAngle = 260f,
            useCenter = false,
            topLeft = topLeft,
            size = size,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The sweep scales linearly with progress, so 0.75 sweeps 195° of the 260° track.
        drawArc(
            color = color,
            startAngle = 140f,
            sweepAngle = 260f * progress,
            useCenter = false,
            topLeft = topLeft,
            size = size,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/**
 * The color is keyed by the label text, so changing a label string in HealthMetrics changes its
 * ring color. Any label other than the first two, including the active-minutes ring, falls through
 * to green.
 */
@Composable
private fun ringColor(label: String): Color {
    val colors = LocalErmColors.current
    return when (label) {
        "Шаги" -> colors.ringsOrange
        "Активные ккал" -> colors.ringsAmber
        else -> colors.ringsGreen
    }
}

/**
 * A shared panel for non-ready states. A null actionLabel hides the button, and then onAction
 * can't be triggered from here.
 */
@Composable
private fun HealthStateMessage(
    title: String,
    body: String,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            body,
            color = colors.inkSoft,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        if (actionLabel != null) {
            Button(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                )
            ) {
                Text(actionLabel, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * The minutes <= 0 branch is checked first, so zero or negative input prints "0ч 0мин" instead of
 * negative parts. Examples: 45 gives "45мин", 120 gives "2ч" and 135 gives "2ч 15мин".
 */
private fun formatMinutes(minutes: Int): String {
    val hours = minutes / 60
    val mins = minutes % 60
    return when {
        minutes <= 0 -> "0ч 0мин"
        hours == 0 -> "${mins}мин"
        mins == 0 -> "${hours}ч"
        else -> "${hours}ч ${mins}мин"
    }
}

/**
 * Builds a Russian-locale integer format on each call, which groups thousands with a space-style
 * separator, so 12345 prints as "12 345".
 */
private fun formatInt(value: Long): String = NumberFormat.getIntegerInstance(Locale("ru", "RU")).format(value)

/**
 * Formats with one decimal place and the Russian decimal comma, so 2.5 prints as "2,5".
 */
private fun formatOne(value: Double): String = String.format(Locale("ru", "RU"), "%.1f", value)

/**
 * These are the daily goals each ring divides by. They are Doubles so that Long and integer
 * metrics divide without integer truncation.
 */
private const val ACTIVE_CALORIES_GOAL = 400.0
private const val EXERCISE_MINUTES_GOAL = 30.0
private const val STEPS_GOAL = 8_000.0
