/*
 * Jetpack Compose UI that shows which stored memory facts were used for a chat answer.
 * ChatCenterMemoryRow is a compact single-line indicator whose text comes from
 * memoryIndicatorLabel(count). ChatCenterMemoryPanel lists the individual facts, and each fact row
 * passes its id to onOpenMemoryFact. Both kinds of row share one layout: a primary-colored tile
 * holding the database glyph from ChatCenterMemoryGlyph, a weighted text label, and a trailing
 * chevron. All colors are read from LocalErmColors. Each row merges its children into one
 * accessibility button node with its own spoken description and click action.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.ErmSurfaceDepthRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ermSurfaceElevation
import com.fentatro.app.ui.theme.softNeumorphicSurface

/**
 * The paneTitle lets accessibility services announce the card as a pane. If facts is empty, only
 * the heading is drawn.
 */
@Composable
internal fun ChatCenterMemoryPanel(
    facts: List<MemoryUsedFact>,
    onOpenMemoryFact: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .softNeumorphicSurface(colors.paper, colors.lineHi, RoundedCornerShape(22.dp), ermSurfaceElevation(ErmSurfaceDepthRole.Floating))
            .semantics { paneTitle = "Память этого ответа" }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Память этого ответа",
            color = colors.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 17.sp,
        )
        // Capping the list at 284dp makes a long list scroll inside the card instead of stretching
        // the card.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 284.dp)) {
            // LazyColumn needs unique keys, so two facts with the same id would fail at runtime.
            // Keying by id keeps each row's state attached to its fact when the list changes.
            items(facts, key = { it.id }) { fact ->
                ChatCenterMemoryFactRow(
                    fact = fact,
                    onOpen = { onOpenMemoryFact(fact.id) },
                )
                // Separator between rows, none after the last fact
                if (fact != facts.lastOrNull()) {
                    HorizontalDivider(thickness = 1.dp, color = colors.line.copy(alpha = 0.52f))
                }
            }
        }
    }
}

/**
 * Builds one tappable row for a single fact. Tapping the row runs onOpen, which the panel binds to
 * that fact's id.
 */
@Composable
private fun ChatCenterMemoryFactRow(
    fact: MemoryUsedFact,
    onOpen: () -> Unit,
) {
    val colors = LocalErmColors.current
    // Surrounding whitespace is trimmed first. A label that is empty or only spaces, such as "  ",
    // becomes a generic placeholder, so neither the visible text nor the spoken description is
    // ever blank.
    val label = fact.label.trim().ifBlank { "Использованный факт" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(
                onClick = onOpen,
                onClickLabel = "Открыть этот факт",
                role = Role.Button,
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the semantics of the Text and glyph below. The row
                // must therefore restate its role and click action here. The lambda returns true
                // to report the action as handled.
                contentDescription = "$label. Использовано в последнем ответе"
                role = Role.Button
                onClick(label = "Открыть этот факт") {
                    onOpen()
                    true
                }
            }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(30.dp)
                .background(colors.primary, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is tinted onPrimary so it stands out against the primary-colored tile.
            ChatCenterMemoryGlyph(Modifier.size(16.dp), color = colors.onPrimary)
        }
        // weight(1f) gives the label all width left after the 30dp tile and the 17dp chevron. Long
        // labels stop at two lines with an ellipsis.
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = colors.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron is decorative and has no description, because the row's merged semantics
        // already carry the meaning.
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.inkMute,
        )
    }
}

/**
 * Draws the database line icon. The default color is read from the theme's accentIcon. Callers
 * placing the glyph on a primary tile pass onPrimary instead.
 */
@Composable
internal fun ChatCenterMemoryGlyph(
    modifier: Modifier = Modifier,
    color: Color = LocalErmColors.current.accentIcon,
) {
    FlowLineIcon(
        kind = FlowIconKind.Database,
        color = color,
        modifier = modifier,
    )
}

/**
 * Compact entry point that opens the memory view as a whole rather than a single fact. Unlike the
 * fact row, it adds no vertical padding, uses a 28dp tile, and puts no line limit on its label.
 */
@Composable
internal fun ChatCenterMemoryRow(
    count: Int,
    onMemoryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val label = memoryIndicatorLabel(count)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(
                onClick = onMemoryClick,
                onClickLabel = "Открыть память",
                role = Role.Button,
            )
            .clearAndSetSemantics {
                // The same semantics replacement as in the fact row, here with the open-memory
                // action. The description reuses the computed count label.
                contentDescription = "$label. Использовано в последнем ответе"
                role = Role.Button
                onClick(label = "Открыть память") {
                    onMemoryClick()
                    true
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .background(colors.primary, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ChatCenterMemoryGlyph(Modifier.size(16.dp), color = colors.onPrimary)
        }
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = colors.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 17.sp,
        )
        // This chevron is decorative too, for the same reason as in the fact row.
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.inkMute,
        )
    }
}
