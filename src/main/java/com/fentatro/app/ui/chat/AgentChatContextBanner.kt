/*
 * Renders a chat's source-context card as one rounded surface: an accent badge, then a text column
 * showing the source and title of the given AgentChatContext, an optional summary and a fixed
 * note. The caller controls two optional extras through nullable parameters: a "Карта диалога"
 * button that appears only when onDialogMap is given, and a memory row that needs both a positive
 * memoryCount and onMemoryClick. The composable holds no state of its own, so what it shows
 * follows from its arguments on each recomposition.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.agent.AgentChatContext
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.fentatro.displayName
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

@Composable
internal fun AgentChatContextPanel(
    context: AgentChatContext,
    onDialogMap: (() -> Unit)? = null,
    memoryCount: Int? = null,
    onMemoryClick: (() -> Unit)? = null,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(22.dp)
    // The modifier order matters: padding comes after the surface, so the content is inset inside
    // the painted card. The paneTitle is set on the whole card, so accessibility services can
    // treat it as one named pane.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .softNeumorphicSurface(
                    color = colors.paper,
                    outlineColor = colors.lineHi,
                    shape = shape,
                    elevation = 11.dp,
                ).semantics { paneTitle = "Исходный контекст чата" }
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .background(colors.accentSoft, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has no content description, and the header text
            // carries the meaning.
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = colors.onAccent,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the column all the width left after the 36dp badge and the 10dp spacer,
        // so long titles wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                "${context.source.displayName()} · контекст этого чата",
                color = colors.accentForeground,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                context.title,
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                maxLines = 3,
            )
            // The summary is trimmed first, so a blank summary is skipped. For example, "  "
            // becomes "", takeIf returns null, and no Text or spacedBy gap is added; a non-blank
            // summary is shown without its outer whitespace.
            context.summary.trim().takeIf(String::isNotEmpty)?.let { summary ->
                Text(
                    summary,
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 5,
                )
            }
            Text(
                "Ермолай учитывает этот материал во всех ответах здесь",
                color = colors.inkSoft.copy(alpha = 0.78f),
                fontSize = 10.sp,
                lineHeight = 14.sp,
            )
            // «Карта диалога» показывается только при наличии колбэка.
            if (onDialogMap != null) {
                // heightIn(min = 44.dp) keeps the tap target at least 44dp tall, even though the
                // label is only 12sp.
                TextButton(
                    onClick = onDialogMap,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                ) {
                    // Inside the button's row, weight(1f) lets the label take the free width,
                    // which pins the arrow to the trailing edge.
                    Text(
                        "Карта диалога",
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = colors.accentForeground,
                    )
                }
            }
            // Строка памяти: разделитель и счётчик. Не показываем при нуле и без колбэка.
            if (memoryCount != null && memoryCount > 0 && onMemoryClick != null) {
                HorizontalDivider(thickness = 1.dp, color = colors.line.copy(alpha = 0.5f))
                // The null check in the condition smart-casts memoryCount to Int here. For
                // example, a count of 3 with a callback shows the row, while 0 or null hides both
                // the divider and the row.
                ChatCenterMemoryRow(count = memoryCount, onMemoryClick = onMemoryClick)
            }
        }
    }
}
