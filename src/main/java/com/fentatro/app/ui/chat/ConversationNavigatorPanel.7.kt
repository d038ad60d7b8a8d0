/*
 * Renders two pieces of a conversation navigator list: a small semibold heading marked for
 * accessibility, and a full-width tappable row for one topic. The row draws a vertical timeline
 * marker, the topic label clipped to two lines, and a decorative chevron. Callers pass the row's
 * zero-based index and the list total. The row uses them to decide which connector lines to draw
 * and to announce its position.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// This file holds part of the navigator panel's top-level code: a section title
// and a tappable topic row with its accent line and chevron. Used here, declared elsewhere:
//   private fun Modifier.semanticsHeading(): Modifier
@Composable
internal fun NavigatorSectionTitle(title: String) {
    // The colour comes from the theme's composition local, so the title follows whatever
    // LocalErmColors provides at the call site.
    Text(
        modifier =
            Modifier.semanticsHeading(),
        text = title,
        color = LocalErmColors.current.ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp,
        letterSpacing = 0.05f.sp,
    )
}

@Composable
internal fun NavigatorTopicRow(
    topic: ConversationNavigatorTopic,
    index: Int,
    total: Int,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    // IntrinsicSize.Min makes the row as tall as its tallest child, so the Canvas's fillMaxHeight
    // spans the whole row even for a two-line label. heightIn keeps the row at least 48dp tall.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = 48.dp)
                .clickable(
                    onClickLabel = "Перейти к сообщению",
                    role = Role.Button,
                    onClick = onClick,
                )
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the children's semantics, so screen readers hear
                    // one node. For example, index 2 with total 5 announces topic 3 of 5 followed
                    // by the label.
                    contentDescription = "Тема ${index + 1} из $total: ${topic.label}"
                    role = Role.Button
                    // The accessibility action calls the same onClick as the pointer clickable. It
                    // returns true to report the action as handled.
                    onClick(label = "Перейти к сообщению") {
                        onClick()
                        true
                    }
                },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Timeline marker: connector lines to the neighbouring rows and a dot at the centre.
        Canvas(modifier = Modifier.width(22.dp).fillMaxHeight()) {
            // The centre sits at 43% of the 22dp width, about 9.5dp, slightly left of the middle.
            val centerX = size.width * 0.43f
            val centerY = size.height * 0.5f
            // The first row (index 0) gets no line above, and the last row (index total - 1) gets
            // none below. With total 1, only the dot is drawn.
            if (index > 0) {
                drawLine(
                    color = colors.accentLine.copy(alpha = 0.55f),
                    start = Offset(centerX, 0f),
                    end = Offset(centerX, centerY),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            if (index < total - 1) {
                drawLine(
                    color = colors.accentLine.copy(alpha = 0.55f),
                    start = Offset(centerX, centerY),
                    end = Offset(centerX, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            // Two concentric circles form the marker: a 5dp soft halo under a 2.6dp solid accent
            // dot.
            drawCircle(colors.accentSoft.copy(alpha = 0.95f), radius = 5.dp.toPx(), center = Offset(centerX, centerY))
            drawCircle(colors.accent, radius = 2.6.dp.toPx(), center = Offset(centerX, centerY))
        }
        // weight(1f) gives the label all the width left after the 22dp marker and the 17dp
        // chevron. A longer label ends in an ellipsis after two lines.
        Text(
            modifier = Modifier.weight(1f).padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            text = topic.label,
            color = colors.inkSoft,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A null contentDescription keeps the chevron silent, since the row's own description
        // already covers it.
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.inkMute,
        )
    }
}
