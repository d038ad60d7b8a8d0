/*
 * Renders the bottom details panel for a gallery item. Uploaded items are handed to
 * UploadedGalleryDetails, and the function returns early. Other items get a rounded dark card with
 * two rows. The top row holds the prompt (an editable field for videos, read-only text otherwise)
 * plus favorite and close buttons. The bottom row holds a metadata line and an action button. The
 * caller owns all state: isFavorite and editedPrompt come in as parameters, and every change goes
 * back out through the callbacks.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.domain.models.MediaSource

@Composable
internal fun GalleryStaticDetails(
  item: MediaItem,
  prompt: String,
  isFavorite: Boolean,
  editedPrompt: String,
  onPromptChange: (String) -> Unit,
  onFavoriteClick: () -> Unit,
  onCloseClick: () -> Unit,
  onActionClick: () -> Unit,
  onFocusChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Uploaded items get their own layout, which receives only the item, the prompt, onActionClick
  // and the modifier, so the favorite, close, prompt-editing and focus callbacks have no effect
  // for them.
  if (item.source == MediaSource.Uploaded) {
    UploadedGalleryDetails(
      item,
      prompt,
      onActionClick,
      modifier,
    )
    // This return keeps the standard panel from also being composed below the uploaded layout.
    return
  }
  Column(
    modifier = modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(24.dp))
      .background(Color(0xFF15171B).copy(alpha = 0.97f))
      .padding(horizontal = 14.dp, vertical = 11.dp),
    verticalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Only videos let the user edit the prompt, and they show editedPrompt rather than prompt;
      // every other kind shows prompt as fixed text.
      if (item.kind == MediaKind.Video) {
        Icon(
          imageVector = Icons.Outlined.Edit,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = Color.White.copy(alpha = 0.58f),
        )
        // The field is controlled: it always displays editedPrompt, so typed text appears only if
        // the caller stores the value from onPromptChange and passes it back. Each focus change is
        // forwarded to onFocusChange as a Boolean.
        BasicTextField(
          value = editedPrompt,
          onValueChange = onPromptChange,
          modifier = Modifier
            .weight(1f)
            .onFocusChanged { onFocusChange(it.isFocused) }
            .semantics {
              // The field has no visible label and the edit icon has a null description, so this
              // semantics label is what accessibility services announce.
              contentDescription = "Промпт видео"
            },
          textStyle = TextStyle(
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
          ),
          maxLines = 2,
          cursorBrush = SolidColor(Color(0xFFFF7357)),
        )
      } else {
        // A prompt that is empty or whitespace only falls back to a fixed label. weight(1f) lets
        // the text take the leftover width, so the two 40 dp buttons keep their size.
        Text(
          text = prompt.ifBlank { "Сгенерированное изображение" },
          modifier = Modifier.weight(1f),
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
          fontSize = 15.sp,
          lineHeight = 19.sp,
          fontWeight = FontWeight.SemiBold,
          color = Color.White,
        )
      }
      IconButton(
        modifier = Modifier.size(40.dp),
        onClick = onFavoriteClick,
      ) {
        // The icon, description and tint all switch on isFavorite; this composable never flips the
        // flag itself.
        Icon(
          imageVector = if (isFavorite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
          contentDescription = if (isFavorite) "Убрать из избранного" else "В избранное",
          tint = if (isFavorite) Color(0xFFFF776F) else Color.White.copy(alpha = 0.78f),
        )
      }
      IconButton(
        modifier = Modifier.size(40.dp),
        onClick = onCloseClick,
      ) {
        Icon(
          imageVector = Icons.Rounded.Close,
          contentDescription = "Закрыть",
          modifier = Modifier.size(22.dp),
          tint = Color.White.copy(alpha = 0.82f),
        )
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The metadata string from galleryStaticMetadata is limited to one line and ellipsized,
      // sharing the row with the button.
      Text(
        text = galleryStaticMetadata(item),
        modifier = Modifier.weight(1f),
        color = Color.White.copy(alpha = 0.56f),
        fontSize = 12.sp,
        lineHeight = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // For example, a video whose editedPrompt is "  " gets a disabled button, while an image is
      // always enabled whatever its prompt.
      val actionEnabled = item.kind != MediaKind.Video || editedPrompt.isNotBlank()
      Button(
        modifier = Modifier.heightIn(min = 44.dp),
        enabled = actionEnabled,
        shape = RoundedCornerShape(15.dp),
        onClick = onActionClick,
        colors = ButtonDefaults.buttonColors(
          containerColor = Color.White,
          contentColor = Color.Black,
        ),
      ) {
        // The label depends on the item kind, but both labels call the same onActionClick, so the
        // caller must tell the cases apart.
        Text(
          text = if (item.kind == MediaKind.Video) "Заменить" else "Повторить",
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}
