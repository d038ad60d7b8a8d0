/*
 * Renders the memory-tree tab as one lazy list: a summary card with the fact and incoming counts
 * and a rebuild button, then one card per top-level tree node, or a placeholder line when no such
 * node exists. MemoryTreeTab picks the roots and hands each to MemoryTreeNodeCard, which draws a
 * category badge, the localized category, an optional date and the canonical text, then the node's
 * direct children indented beneath. The counts, the tree and the busy flag all come from the
 * caller, and only the date formatter is shared between cards.
 */
package com.fentatro.app.ui.memory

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.MemoryTreeNode
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch-millisecond timestamps as two-digit day and month, so a timestamp on 5 March
 * renders as "05.03"; it is built once at file level and reused by every node card.
 */
private val treeDateFormatter = SimpleDateFormat("dd.MM", Locale("ru"))

/**
 * The depth filter lets both depth 0 and depth 1 through, so for nodes at depths 0, 1 and 2 two
 * cards are drawn, and the depth-2 node appears only if it sits in some root's children list.
 */
@Composable
fun MemoryTreeTab(
    tree: List<MemoryTreeNode>,
    factCount: Int,
    incomingCount: Int,
    isBusy: Boolean,
    onRebuild: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only top-level nodes get their own card; children are drawn inside it.
    val roots = tree.filter { it.depth <= 1 }

    // The bottom padding keeps the last card clear of the screen edge, and spacedBy puts 10dp
    // between all items, including the summary card.
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The summary card is always the first item, even with an empty tree, so the rebuild
        // button stays reachable when there is nothing to show yet.
        item {
            TreeSummaryCard(
                factCount = factCount,
                incomingCount = incomingCount,
                isBusy = isBusy,
                onRebuild = onRebuild
            )
        }

        // The placeholder tells the user that the tree appears after a rebuild.
        if (roots.isEmpty()) {
            item {
                Text(
                    text = "Дерево появится после перестройки.",
                    color = LocalErmColors.current.inkSoft,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)
                )
            }
        } else {
            // Keying by id keeps each card's identity stable when the list changes; LazyColumn
            // throws if two roots share an id.
            items(roots, key = { it.id }) { node ->
                MemoryTreeNodeCard(node)
            }
        }
    }
}

@Composable
private fun TreeSummaryCard(
    factCount: Int,
    incomingCount: Int,
    isBusy: Boolean,
    onRebuild: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalErmColors.current.card, RoundedCornerShape(18.dp))
            .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the text column take all leftover width, which pushes the button to the
        // right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // With factCount 3 this shows "3 " followed by whichever of the three noun forms
            // ruPlural returns for 3.
            Text(
                text = "$factCount " + ruPlural(factCount, "факт", "факта", "фактов"),
                color = LocalErmColors.current.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "$incomingCount во входящих",
                color = LocalErmColors.current.inkMute,
                fontSize = 12.sp
            )
        }
        
        // The outer 48dp box is the touch target, and disabling clickable while isBusy ignores
        // taps, so onRebuild cannot fire again during a running rebuild.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(enabled = !isBusy, onClick = onRebuild),
            contentAlignment = Alignment.Center
        ) {
            // While busy the fill switches to the chip colour and the icon tint to inkSoft, so the
            // button looks inactive; clip comes after background and border, so it only clips the
            // icon.
            Box(
                modifier = Modifier
                .size(42.dp)
                .background(
                    if (isBusy) LocalErmColors.current.chip else LocalErmColors.current.accent.copy(alpha = 0.16f),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.dp,
                    LocalErmColors.current.accent.copy(alpha = 0.22f),
                    RoundedCornerShape(12.dp)
                )
                .clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The content description is the label screen readers announce for this icon-only
                // button.
                Icon(
                    imageVector = Icons.Outlined.Refresh,
                    contentDescription = "Пересобрать дерево",
                    modifier = Modifier.size(20.dp),
                    tint = if (isBusy) LocalErmColors.current.inkSoft else LocalErmColors.current.accentForeground
                )
            }
        }
    }
}

/**
 * Draws one node and only its direct children; a child's own children are never read here, so
 * deeper levels do not appear on the card.
 */
@Composable
internal fun MemoryTreeNodeCard(node: MemoryTreeNode) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalErmColors.current.card, RoundedCornerShape(18.dp))
            .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The badge uses the raw category string, while the label beside it uses the localized
            // one.
            CategoryIcon(node.category)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = localizeFactCategory(node.category),
                        color = LocalErmColors.current.inkSoft,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A null updatedAt omits the date entirely rather than showing a placeholder.
                    if (node.updatedAt != null) {
                        Text(
                            text = treeDateFormatter.format(Date(node.updatedAt)),
                            color = LocalErmColors.current.inkMute,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Text(
                    text = node.canonical,
                    color = LocalErmColors.current.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp
                )
            }
        }

        if (node.children.isNotEmpty()) {
            // 44dp is the 34dp badge plus the 10dp row spacing, so child rows line up under the
            // parent's text column.
            Column(
                modifier = Modifier.padding(start = 44.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Children are composed eagerly with the card rather than lazily, so a node with
                // many children builds them all at once.
                node.children.forEach { child ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The thin bar has a fixed 28dp height, so it does not stretch to match
                        // long, wrapped child text.
                        Box(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .size(width = 2.dp, height = 28.dp)
                                .background(LocalErmColors.current.line, RoundedCornerShape(2.dp))
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                text = localizeFactCategory(child.category),
                                color = LocalErmColors.current.inkMute,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = child.canonical,
                                color = LocalErmColors.current.inkSoft,
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the first character of the category in upper case, so "health" becomes "H"; an empty
 * category leaves an empty but still drawn badge.
 */
@Composable
private fun CategoryIcon(category: String) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(LocalErmColors.current.accent.copy(alpha = 0.16f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = category.take(1).uppercase(),
            color = LocalErmColors.current.accentForeground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
