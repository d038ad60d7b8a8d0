/*
 * Shows the files attached across a chat as a closable card. A header holds a title, a pluralized
 * file count and a close button, and below it a scrollable list has one row per ChatFileItem. The
 * panel keeps no state of its own: it renders the list it is given and reports taps through three
 * callbacks, passing the whole item to onOpen and only its messageId to onNavigateToMessage. Each
 * row picks a PDF or generic look from item.isPdf() and builds its status line with
 * chatFileStatusLabel, which documentTurnStatusLabel also reuses. The Russian page and file counts
 * come from the two plural helpers at the end.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

@Composable
fun ChatFilesPanel(
    items: List<ChatFileItem>,
    onOpen: (ChatFileItem) -> Unit,
    onNavigateToMessage: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(24.dp)
    // The outer surface is drawn first and then clipped, so the header and list children are cut
    // to the same 24dp rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .softNeumorphicSurface(colors.paper, colors.line, shape, 4.dp)
            .clip(shape)
            .semantics { contentDescription = "Панель файлов этого чата" },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Файлы этого чата",
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                // The count uses items.size, so it covers every item passed in; for example, 3
                // items give "3 файла".
                Text(documentCountLabel(items.size), color = colors.inkMute, fontSize = 12.sp)
            }
            IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "Закрыть список файлов", tint = colors.inkSoft) }
        }
        // The list grows with its content up to 390dp and then scrolls, instead of making the
        // panel taller.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 390.dp)
                .padding(start = 8.dp, end = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(
                items,
                key = { item ->
                    val fileIdentifier = item.fileId ?: item.sourceUrl ?: item.filename
                    "${item.messageId}:$fileIdentifier"
                },
            ) { item ->
                ChatFileRow(item = item, onOpen = { onOpen(item) }, onNavigate = { onNavigateToMessage(item.messageId) })
            }
        }
    }
}

@Composable
private fun ChatFileRow(item: ChatFileItem, onOpen: () -> Unit, onNavigate: () -> Unit) {
    val colors = LocalErmColors.current
    // This is computed once and reused for the icon, its tint, the tile background and the tile
    // border, so all four switch together between the red PDF look and the accent look.
    val isPdf = item.isPdf()
    val shape = RoundedCornerShape(17.dp)
    // Clip comes before clickable so the press ripple stays inside the 17dp rounded shape. The row
    // has no end padding, which leaves room for the trailing message button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(
                onClickLabel = "Открыть ${item.filename}",
                onClick = onOpen,
                role = Role.Button,
            )
            .background(colors.card)
            .border(1.dp, colors.line.copy(alpha = 0.72f), shape)
            .padding(start = 10.dp, top = 9.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp))
                .background(if (isPdf) colors.red.copy(alpha = 0.10f) else colors.accentChip)
                .border(1.dp, if (isPdf) colors.red.copy(alpha = 0.30f) else colors.accentLine, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because it only repeats the type that the status
            // text already names.
            Icon(
                if (isPdf) Icons.Outlined.PictureAsPdf else Icons.AutoMirrored.Outlined.InsertDriveFile,
                null,
                modifier = Modifier.size(22.dp),
                tint = if (isPdf) colors.red else colors.accentForeground,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = item.displayFilename,
                color = colors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The spinner appears only while the item is processing. Ready and Failed show
                // text alone, and Failed turns that text red.
                if (item.status == ChatDocumentTurnStatus.Processing) {
                    CircularProgressIndicator(modifier = Modifier.size(11.dp), color = colors.accentForeground, strokeWidth = 1.5.dp, trackColor = colors.line)
                }
                Text(chatFileStatusLabel(item), color = if (item.status == ChatDocumentTurnStatus.Failed) colors.red else colors.inkMute, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The label is set on the button's semantics, so the inner icon passes null. Tapping here
        // navigates to the message rather than opening the file.
        IconButton(
            onClick = onNavigate,
            modifier = Modifier.semantics { contentDescription = "Показать сообщение с файлом ${item.filename}" },
        ) { Icon(Icons.Outlined.ChatBubbleOutline, null, modifier = Modifier.size(19.dp), tint = colors.inkSoft) }
    }
}

/**
 * The status decides the text. Processing names the type being processed, Failed shows fixed text
 * without the type, and Ready shows the type with an optional page count.
 */
internal fun chatFileStatusLabel(item: ChatFileItem): String {
    return when (item.status) {
        ChatDocumentTurnStatus.Processing -> "Обрабатываю ${item.typeLabel}…"
        ChatDocumentTurnStatus.Failed -> "Ответ не получен"
        ChatDocumentTurnStatus.Ready -> buildString {
            append(item.typeLabel)
            // Null or non-positive page counts are dropped. With typeLabel "PDF", pageCount 0
            // gives just "PDF", while pageCount 3 gives "PDF · 3 страницы".
            val pages = item.pageCount?.takeIf { it > 0 }
            if (pages != null) append(" · ${pageCountLabel(pages)}")
        }
    }
}

/**
 * The placeholder item only serves to reuse the label logic. chatFileStatusLabel reads only
 * typeLabel, pageCount and status, so the empty strings and zero time never reach the text.
 */
internal fun documentTurnStatusLabel(typeLabel: String, pageCount: Int?, status: ChatDocumentTurnStatus): String {
    return chatFileStatusLabel(
        ChatFileItem(messageId = "", filename = "", displayFilename = "", typeLabel = typeLabel, fileId = null, createdAt = 0L, pageCount = pageCount, status = status),
    )
}

// Russian plural forms: 11..14 take the genitive plural, otherwise the last digit decides.
private fun pageCountLabel(value: Int): String {
    // Worked cases: 1 and 21 give "страница", and 3 and 104 give "страницы". 12 and 112 hit the
    // 11..14 rule and give "страниц", and so do 5 and 0 through the else branch.
    val lastTwo = value % 100
    val last = value % 10
    val form = when {
        lastTwo in 11..14 -> "страниц"
        last == 1 -> "страница"
        last in 2..4 -> "страницы"
        else -> "страниц"
    }
    return "$value $form"
}

/**
 * The same plural rule as pageCountLabel, applied to "файл": 1 gives "1 файл", 22 gives "22 файла"
 * and 11 gives "11 файлов". An empty list shows "0 файлов".
 */
private fun documentCountLabel(value: Int): String {
    val lastTwo = value % 100
    val last = value % 10
    val form = when {
        lastTwo in 11..14 -> "файлов"
        last == 1 -> "файл"
        last in 2..4 -> "файла"
        else -> "файлов"
    }
    return "$value $form"
}
