/*
 * Draws one card in a list of shared chat links. The card shows a title, an expiry line and the
 * URL, and tapping anywhere on it opens the link. Three buttons at the bottom copy, share or
 * revoke the link. The class holds the whole list, four per-link callbacks and a busy-action key.
 * Each call to invoke picks one link by index and passes that link to whichever callback the user
 * taps. The caller must set busyAction while a revoke is running and clear it when done, because
 * the revoke button shows a spinner only while the key matches.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.domain.models.SharedChatLink
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * All cards built from one instance share the same callbacks and the same busyAction. A null
 * busyAction, or any value other than this card's revoke key, shows the normal glyph.
 */
class SharedLinkItem(
    val items: List<SharedChatLink>,
    val onOpen: (SharedChatLink) -> Unit,
    val onCopy: (SharedChatLink) -> Unit,
    val onShare: (SharedChatLink) -> Unit,
    val onRevoke: (SharedChatLink) -> Unit,
    val busyAction: String?,
) {
    /**
     * The index must be within the bounds of items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val link = items[index]
        // The modifier order matters. Background and border draw the rounded card, and clip comes
        // before clickable so the ripple stays inside the 18 dp corners. Padding comes after
        // clickable, so the padded margin also responds to taps.
        Column(
            Modifier
                .fillMaxWidth()
                .background(LocalErmColors.current.card, RoundedCornerShape(18.dp))
                .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .clickable { onOpen(link) }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(38.dp)
                        .background(
                            LocalErmColors.current.accent.copy(alpha = 0.13f),
                            RoundedCornerShape(12.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Link,
                        null,
                        Modifier.size(20.dp),
                        LocalErmColors.current.accentForeground,
                    )
                }
                Spacer(Modifier.width(11.dp))
                // weight(1f) gives this column the width left over after the 38 dp icon box, the
                // 11 dp spacer and the trailing icon. Long titles therefore wrap and ellipsize
                // instead of pushing the trailing icon off the row.
                Column(Modifier.weight(1f)) {
                    // A title that is empty or only whitespace is replaced by a fixed label.
                    Text(
                        text = link.title.ifBlank { "Чат с Ермолаем" },
                        color = LocalErmColors.current.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A non-null expiresAt is formatted by formatSharedLinkDate and shown as the
                    // end date. A null value shows the wording for an active link instead.
                    Text(
                        text = link.expiresAt?.let { "Только просмотр · до ${formatSharedLinkDate(it)}" }
                            ?: "Только просмотр · активная ссылка",
                        color = LocalErmColors.current.inkMute,
                        fontSize = 11.sp,
                    )
                }
                Icon(
                    Icons.Outlined.OpenInNew,
                    "Открыть общий чат",
                    Modifier.size(19.dp),
                    LocalErmColors.current.inkSoft,
                )
            }
            Text(
                text = link.url,
                color = LocalErmColors.current.inkSoft,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each lambda captures this card's link, so the callbacks receive the item that
                // was tapped, not whichever item was built last.
                SmallIconButton({ onCopy(link) }) {
                    Icon(Icons.Outlined.ContentCopy, "Скопировать ссылку общего чата", Modifier.size(17.dp))
                }
                Spacer(Modifier.width(7.dp))
                SmallIconButton({ onShare(link) }) {
                    Icon(Icons.Outlined.Share, "Поделиться ссылкой общего чата", Modifier.size(17.dp))
                }
                Spacer(Modifier.width(7.dp))
                SmallIconButton({ onRevoke(link) }) {
                    // The key includes sessionId, so only one card shows the spinner. For example,
                    // busyAction "revoke-link-42" matches only the link whose sessionId is 42.
                    if (busyAction == "revoke-link-${link.sessionId}") {
                        CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp)
                    } else {
                        // The test tag is present only while no revoke is in progress, because the
                        // spinner replaces this Text.
                        Text("×", Modifier.testTag("deleteSharedLinkBtn"), color = LocalErmColors.current.ink, fontSize = 20.sp)
                    }
                }
            }
        }
    }
}
