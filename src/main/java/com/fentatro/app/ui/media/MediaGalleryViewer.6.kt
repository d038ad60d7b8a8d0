/*
 * Renders a details card for an uploaded media item: a heading, a metadata line and, when the item
 * has a source chat, a button that opens it. The chat session id is resolved once through
 * sourceChatSessionIdOrNull, which treats a null or blank sessionId as no chat. That one value
 * picks the fallback heading and decides whether the button is shown. Clicks go straight to
 * onOpenChat, and the card keeps no state of its own.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.MediaItem

// Details card for an uploaded gallery item: a status line, its metadata and,
// when the item came from a chat, a button to open that chat.
@Composable
internal fun UploadedGalleryDetails(
    item: MediaItem,
    statusText: String,
    onOpenChat: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Resolved once so the heading and the button always agree; for example, a sessionId of "  "
    // gives null, so there is no button and the non-chat fallback label is used.
    val sourceChatSessionId = item.sourceChatSessionIdOrNull()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF15171B).copy(alpha = 0.97f))
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = statusText.ifBlank {
                // Reached only when statusText is empty or whitespace; the label depends on
                // whether a source chat exists.
                if (sourceChatSessionId != null) "Загружено в чат" else "Загруженный файл"
            },
            color = Color.White,
            fontSize = 15.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the metadata only the width the button leaves, and it is cut with
            // an ellipsis after one line.
            Text(
                text = galleryStaticMetadata(item),
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.56f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (sourceChatSessionId != null) {
                // heightIn keeps the button at least 44dp tall, even with short text.
                Button(
                    onClick = onOpenChat,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black
                    ),
                    modifier = Modifier.heightIn(min = 44.dp)
                ) {
                    Text("Открыть чат", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The chat an uploaded item came from, when it has one.
 */
internal fun MediaItem.sourceChatSessionIdOrNull(): String? = sessionId?.takeIf { it.isNotBlank() }
