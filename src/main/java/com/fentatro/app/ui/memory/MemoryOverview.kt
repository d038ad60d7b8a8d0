/*
 * Renders the memory overview screen as a lazy column of four sections: review status, category
 * tiles, source chips and a closing note. It also holds the pure helpers that sort facts into
 * category groups and count the facts taken from dialogs. MemoryOverview computes the category and
 * dialog counts from facts and takes the approved, pending, file and link counts from its caller.
 * It passes each count and click callback down to the private section composables, which keep no
 * state of their own.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Matching trims and lowercases the category before the when, so " Family " becomes "family" and
 * maps to People. A null category has no matching branch, and neither does any unlisted word such
 * as "health", so both fall into About.
 */
internal fun memoryCategoryGroup(category: String?): MemoryCategoryGroup {
    return when (category?.trim()?.lowercase()) {
        "person", "people", "family", "contact", "contacts", "relationship", "relationships" -> MemoryCategoryGroup.People
        "project", "projects", "work", "goal", "goals", "plan", "plans" -> MemoryCategoryGroup.Projects
        "preference", "preferences", "taste", "interest", "interests" -> MemoryCategoryGroup.Preferences
        else -> MemoryCategoryGroup.About
    }
}

/**
 * Each fact maps to exactly one group, so the counts always sum to facts.size. Because
 * associateWith runs over every entry, a group with no facts still gets a key with the value 0.
 * The work is one pass over facts for each group.
 */
internal fun memoryCategoryCounts(facts: List<MemoryFact>): Map<MemoryCategoryGroup, Int> {
    return MemoryCategoryGroup.entries.associateWith { group ->
        facts.count { memoryCategoryGroup(it.category) == group }
    }
}

// Facts whose source is not a file, document or link are counted as coming from dialogs.
internal fun dialogMemorySourceCount(facts: List<MemoryFact>): Int {
    // The checks are substring tests on the lowercased source. "Chat" becomes "chat", contains
    // none of the four words and counts as a dialog. "LinkedIn" contains "link" and is left out. A
    // null source becomes "" through orEmpty and counts through the isBlank branch.
    return facts.count { fact ->
        val source = fact.source.orEmpty().lowercase()
        source.isBlank() || (!source.contains("file") && !source.contains("document") && !source.contains("link") && !source.contains("url"))
    }
}

@Composable
internal fun MemoryOverview(
    facts: List<MemoryFact>,
    approvedCount: Int,
    pendingCount: Int,
    fileCount: Int,
    linkCount: Int,
    isRefreshing: Boolean,
    onOpenInbox: () -> Unit,
    onOpenCategory: (MemoryCategoryGroup) -> Unit,
    onOpenDialogs: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenLinks: () -> Unit,
    onHowItWorks: () -> Unit,
) {
    // The remember keys on facts, so both counts are computed again only when facts differs from
    // the previous list, not on every recomposition. The file and link counts are not taken from
    // facts; the caller supplies them as they are.
    val categoryCounts = remember(facts) { memoryCategoryCounts(facts) }
    val dialogCount = remember(facts) { dialogMemorySourceCount(facts) }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Fixed string keys keep each section's identity stable across recompositions. The section
        // order here is the screen order.
        item(key = "pending-review") {
            ReviewStatusCard(pendingCount = pendingCount, isRefreshing = isRefreshing, onClick = onOpenInbox)
        }
        item(key = "categories") {
            MemoryCategoriesGrid(counts = categoryCounts, onOpenCategory = onOpenCategory)
        }
        item(key = "sources") {
            MemorySourcesCard(
                dialogCount = dialogCount,
                fileCount = fileCount,
                linkCount = linkCount,
                onOpenDialogs = onOpenDialogs,
                onOpenFiles = onOpenFiles,
                onOpenLinks = onOpenLinks,
            )
        }
        item(key = "memory-note") {
            MemoryTrustNote(
                approvedCount = approvedCount,
                onClick = onHowItWorks,
            )
        }
    }
}

/**
 * This card is clickable only while pendingCount is above zero; at zero, taps do nothing and
 * onClick is never called. The background is drawn and the border laid down before clip, and
 * clickable comes after clip, so the ripple stays inside the rounded shape. Padding comes last, so
 * it sits inside the tappable area.
 */
@Composable
private fun ReviewStatusCard(
    pendingCount: Int,
    isRefreshing: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    val hasPending = pendingCount > 0
    val accent = colors.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (hasPending) accent.copy(alpha = 0.09f) else colors.card.copy(alpha = 0.92f),
                shape = RoundedCornerShape(18.dp),
            )
            .border(
                width = 1.dp,
                color = if (hasPending) accent.copy(alpha = 0.34f) else colors.line,
                shape = RoundedCornerShape(18.dp),
            )
            .clip(RoundedCornerShape(18.dp))
            .clickable(enabled = hasPending, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box draws its tinted background more strongly when facts are pending (alpha
        // 0.16 against 0.08).
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(
                    color = accent.copy(alpha = if (hasPending) 0.16f else 0.08f),
                    shape = RoundedCornerShape(14.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner appears only when a refresh runs with nothing pending. With pending
            // facts, the inventory icon stays in place even during a refresh, so the call to
            // action does not flicker.
            if (isRefreshing && !hasPending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(21.dp),
                    color = colors.accentForeground,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    imageVector = if (hasPending) Icons.Outlined.Inventory2 else Icons.Outlined.CheckCircleOutline,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.accentForeground,
                )
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = when {
                    // The when takes the first matching branch, so the refreshing title wins only
                    // while there are no pending facts; otherwise the pending title is shown.
                    isRefreshing && !hasPending -> "Обновляю память"
                    hasPending -> "Проверить новые факты"
                    else -> "Всё проверено"
                },
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 19.sp,
            )
            // The subtitle prints the full pendingCount. Only the badge below is capped.
            Text(
                text = if (hasPending) {
                    "$pendingCount ${ruPlural(pendingCount, "факт ждёт", "факта ждут", "фактов ждут")} вашего решения"
                } else {
                    "Новых фактов пока нет"
                },
                color = colors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        if (hasPending) {
            // The badge text is capped at 99, so 150 pending facts show "99" here while the
            // subtitle still reads 150.
            Text(
                text = pendingCount.coerceAtMost(99).toString(),
                modifier = Modifier
                    .background(colors.primary, RoundedCornerShape(12.dp))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                color = colors.onPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.accentForeground,
            )
        }
    }
}

/**
 * The section lays out every MemoryCategoryGroup entry as a tile, two to a row, in declaration
 * order. With the four current groups that gives two full rows.
 */
@Composable
private fun MemoryCategoriesGrid(
    counts: Map<MemoryCategoryGroup, Int>,
    onOpenCategory: (MemoryCategoryGroup) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // Colors are read inside the Column, where they are used by the header and by every tile.
        val colors = LocalErmColors.current
        Text(
            text = "Что Ермолай помнит",
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        MemoryCategoryGroup.entries.chunked(2).forEach { rowGroups ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowGroups.forEach { group ->
                    CategoryTile(
                        icon = when (group) {
                            MemoryCategoryGroup.About -> Icons.Outlined.PersonOutline
                            MemoryCategoryGroup.Preferences -> Icons.Outlined.FavoriteBorder
                            MemoryCategoryGroup.People -> Icons.Outlined.Groups
                            MemoryCategoryGroup.Projects -> Icons.Outlined.WorkOutline
                        },
                        title = group.title,
                        subtitle = group.subtitle,
                        count = counts[group] ?: 0,
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenCategory(group) },
                    )
                }
                // Keeps a lone tile in the last row at half width.
                if (rowGroups.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so the weight set by the row stays outermost.
 * The minimum height of 108 dp keeps tiles with short subtitles from collapsing below that height.
 */
@Composable
private fun CategoryTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    count: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = modifier
            .heightIn(min = 108.dp)
            .background(colors.card, RoundedCornerShape(17.dp))
            .border(1.dp, colors.line, RoundedCornerShape(17.dp))
            .clip(RoundedCornerShape(17.dp))
            .clickable(onClick = onClick)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(colors.accent.copy(alpha = 0.10f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.accentForeground)
            }
            // The weighted spacer pushes the count to the right edge, across from the icon box.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = count.toString(),
                color = if (count > 0) colors.ink else colors.inkMute,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = title,
            color = colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The subtitle is limited to two lines with an ellipsis, so long group descriptions do not
        // stretch a tile past its neighbour.
        Text(
            text = subtitle,
            color = colors.inkMute,
            fontSize = 10.5.sp,
            lineHeight = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Three chips of equal weight share the row, one each for dialogs, files and links. Each chip
 * calls its own callback. The dialog count comes from dialogMemorySourceCount, while the file and
 * link counts come unchanged from MemoryOverview's caller.
 */
@Composable
private fun MemorySourcesCard(
    dialogCount: Int,
    fileCount: Int,
    linkCount: Int,
    onOpenDialogs: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenLinks: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        val colors = LocalErmColors.current
        Text(
            text = "Источники",
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SourceChip(
                icon = Icons.Outlined.ChatBubbleOutline,
                label = "Диалоги",
                count = dialogCount,
                modifier = Modifier.weight(1f),
                onClick = onOpenDialogs,
            )
            SourceChip(
                icon = Icons.Outlined.Description,
                label = "Файлы",
                count = fileCount,
                modifier = Modifier.weight(1f),
                onClick = onOpenFiles,
            )
            SourceChip(
                icon = Icons.Outlined.Link,
                label = "Ссылки",
                count = linkCount,
                modifier = Modifier.weight(1f),
                onClick = onOpenLinks,
            )
        }
    }
}

/**
 * The chip shows its count as given, with no cap and no muted style for zero, unlike the category
 * tiles. The label is limited to one line, so a narrow chip cuts the text off instead of growing
 * taller.
 */
@Composable
private fun SourceChip(
    icon: ImageVector,
    label: String,
    count: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The modifier order matches CategoryTile: caller modifier, minimum height, background,
    // border, clip, clickable, then padding. The ripple is clipped to the 16 dp corners.
    val colors = LocalErmColors.current
    Column(
        modifier = modifier
            .heightIn(min = 72.dp)
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accentForeground)
            // The spacer puts the icon on the left and the count on the right of the chip's top
            // row.
            Spacer(modifier = Modifier.weight(1f))
            Text(count.toString(), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            text = label,
            color = colors.inkSoft,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

/**
 * This note is always clickable, unlike the review card, and opens the explanation through
 * onClick. Only approvedCount == 0 switches it to the empty state. Any other value, including a
 * negative one, shows the confirmed-facts wording and the check icon.
 */
@Composable
private fun MemoryTrustNote(
    approvedCount: Int,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    // Clip comes before clickable with only small padding, so the ripple follows a 15 dp rounded
    // outline around the text with no card background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the first text line switch together on the same zero test, so they always
        // describe the same state.
        Icon(
            imageVector = if (approvedCount == 0) Icons.Outlined.Inventory2 else Icons.Outlined.CheckCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = colors.accentForeground,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = if (approvedCount == 0) {
                    "Память заполнится после вашего подтверждения"
                } else {
                    "Сохраняются только подтверждённые факты"
                },
                color = colors.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "Как работает память",
                color = colors.inkMute,
                fontSize = 11.sp,
            )
        }
        // The trailing chevron is shown in both states and marks the row as navigable.
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.inkMute,
        )
    }
}
