/*
 * Renders the memory files tab as one lazy list: an upload card always comes first, followed by
 * either an empty-state message or one row per file. Each row shows an image thumbnail or a
 * generic icon, the filename with a colored status badge, a metadata line, an optional description
 * and a refresh button. The tab holds no state of its own. The caller supplies the uploading flag
 * and both callbacks, and each row's refresh button hands that file's id to onRefreshStatus.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One formatter is shared by every row through fileMeta. The pattern has no year, so a creation
 * time renders like "05.03 14:07".
 */
private val fileDateFormatter = SimpleDateFormat("dd.MM HH:mm", Locale("ru"))

@Composable
fun FilesTab(
    files: List<FileItem>,
    uploading: Boolean,
    onUploadClick: () -> Unit,
    onRefreshStatus: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            UploadCard(
                uploading = uploading,
                onUploadClick = onUploadClick,
            )
        }
        // The upload card is emitted before this check, so an empty list still shows the card with
        // the message beneath it.
        if (files.isEmpty()) {
            item {
                Text(
                    text = "Файлов пока нет",
                    color = LocalErmColors.current.inkMute,
                    fontSize = 13.sp,
                )
            }
        } else {
            // Rows are keyed by id so they keep their identity when the list changes. LazyColumn
            // requires these keys to be unique, so two files with the same id would fail.
            items(files, key = { it.id }) { item ->
                FileRow(
                    item = item,
                    onRefreshStatus = onRefreshStatus,
                )
            }
        }
    }
}

@Composable
private fun UploadCard(
    uploading: Boolean,
    onUploadClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(18.dp))
            .border(1.dp, colors.line, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(colors.accent.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.UploadFile,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.accentForeground,
                )
            }
            // The weight lets the title and hint take whatever width is left after the 42dp icon
            // box and the spacing.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Загрузить в память", color = colors.ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(
                    text = "Файлы уйдут в индекс памяти и получат статус обработки.",
                    color = colors.inkMute,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        // While uploading is true, the button switches to the chip color and its click is
        // disabled, so a second tap cannot start another pick until the flag clears.
        // RoundedCornerShape(100) means 100 percent corners, giving a pill, and the clip keeps the
        // click ripple inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .background(if (uploading) colors.chip else colors.primary, RoundedCornerShape(100))
                .clip(RoundedCornerShape(100))
                .clickable(enabled = !uploading, onClick = onUploadClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (uploading) "Загружаю..." else "Выбрать файлы",
                color = if (uploading) colors.inkSoft else colors.onPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
internal fun FileRow(
    item: FileItem,
    onRefreshStatus: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chip),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail is preferred, and the full download URL is the fallback. The image is
            // drawn only for an "image/" mime type with a URL present. A null mime type, a
            // non-image type or no URL all fall through to the icon.
            val imageUrl = item.thumbnailUrl ?: item.downloadUrl
            if (item.mimeType?.startsWith("image/") == true && imageUrl != null) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = item.filename,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                FlowLineIcon(
                    kind = FlowIconKind.Memory,
                    color = colors.accentForeground,
                    modifier = Modifier.size(22.dp),
                )
            }
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Weighting the filename lets it shrink and cut at one line, so the status badge
                // beside it always keeps its own width.
                Text(
                    text = item.filename,
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                StatusBadge(item.status)
            }
            Text(
                text = fileMeta(item),
                color = colors.inkSoft,
                fontSize = 11.sp,
                maxLines = 1,
            )
            // The description appears only when it is non-null and not blank, and it is capped at
            // two lines.
            item.displayDescription?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    text = desc,
                    color = colors.inkMute,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    maxLines = 2,
                )
            }
        }

        // The outer 48dp box is the touch area, and the visible chip inside is only 36dp.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable { onRefreshStatus(item.id) },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(colors.chip, RoundedCornerShape(10.dp))
                    .border(1.dp, colors.line, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Refresh,
                    contentDescription = "Обновить статус",
                    modifier = Modifier.size(18.dp),
                    tint = colors.inkSoft,
                )
            }
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    val colors = LocalErmColors.current
    // A blank status is both displayed and colored as "pending", which lands in the yellow branch
    // below.
    val safe = status.ifBlank { "pending" }
    // Matching ignores case, but the badge text keeps the case it arrived with. For example,
    // "Indexed" gets the accent tint and still reads "Indexed". Any status not listed, such as
    // "processing", is yellow.
    val tint = when (safe.lowercase()) {
        "failed", "error" -> colors.red
        "done", "ready", "indexed" -> colors.accent
        else -> colors.yellow
    }
    // Only the success statuses use a separate foreground color for text; the failure and pending
    // badges reuse their tint.
    val textTint = when (safe.lowercase()) {
        "done", "ready", "indexed" -> colors.accentForeground
        else -> tint
    }
    Box(
        modifier = Modifier
            .background(tint.copy(alpha = 0.16f), RoundedCornerShape(8.dp))
            .border(1.dp, tint.copy(alpha = 0.24f), RoundedCornerShape(8.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(
            text = safe,
            color = textTint,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * listOfNotNull drops a missing mime type or size, so a file with neither shows only its date.
 * createdAt goes through Date(Long) and is therefore read as epoch milliseconds. A full line looks
 * like "application/pdf · 1.5 MB · 05.03 14:07".
 */
private fun fileMeta(file: FileItem): String =
    listOfNotNull(
        file.mimeType,
        file.sizeBytes?.let { formatBytes(it) },
        fileDateFormatter.format(Date(file.createdAt)),
    ).joinToString(" · ")

private fun formatBytes(bytes: Long): String {
    // Values under 1024 stay in bytes, so 0 gives "0 B". A negative value also takes this branch.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes / 1024.0
    var idx = 0
    // Division continues while the value is at least 1024 and a larger unit remains. For 5,000,000
    // bytes, 4882.8 KB becomes 4.77 MB and the loop stops. GB is the ceiling, so 5 TB shows as
    // "5120 GB".
    while (value >= 1024.0 && idx < units.lastIndex) {
        value /= 1024.0
        idx += 1
    }
    // "#.#" keeps at most one decimal and drops a trailing zero, so 2048 gives "2 KB" and 1536
    // gives "1.5 KB". The decimal separator follows the default locale.
    return DecimalFormat("#.#").format(value) + " " + units[idx]
}
