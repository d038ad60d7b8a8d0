/*
 * Gathers the fixed pieces of the session list and its drawer as composable values. These are
 * lazy-list items (section headers, dividers, search hints and the empty-project placeholder),
 * slot content for the top bar and search field, and labels and icons for the per-chat action
 * menu. Every color comes from LocalErmColors.current when a lambda runs, so each piece follows
 * the ErmColors provided above it. Values with a LazyItemScope receiver can be handed straight to
 * a lazy item as its content, and the rest fit plain composable slots.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.ErmColors
import com.fentatro.app.ui.theme.LocalErmColors

// Shared stateless composable lambdas used by the session list and its drawer.
internal object ComposableSingletonsSessionListScreen {
  /**
   * Indents the empty state for a project with no chats by 18dp from the item's start edge.
   */
  internal val projectChatsEmpty: @Composable LazyItemScope.() -> Unit = {
    DrawerProjectChatsEmpty(
      modifier = Modifier.padding(
        start = 18.dp,
      ),
    )
  }

  /**
   * The stronger divider has 8dp of padding on every side and uses the theme line color at 58%
   * opacity, against 42% for faintDivider.
   */
  internal val projectsDivider: @Composable LazyItemScope.() -> Unit = {
    val colors: ErmColors = LocalErmColors.current
    HorizontalDivider(
      modifier = Modifier.padding(
        horizontal = 8.dp,
        vertical = 8.dp,
      ),
      color = colors.line.copy(
        alpha = 0.58f,
      ),
    )
  }

  /**
   * Vertical padding is uneven, 6dp above and 2dp below, so this divider sits closer to the item
   * after it than to the one before.
   */
  internal val faintDivider: @Composable LazyItemScope.() -> Unit = {
    val colors: ErmColors = LocalErmColors.current
    HorizontalDivider(
      modifier = Modifier.padding(
        start = 10.dp,
        top = 6.dp,
        end = 10.dp,
        bottom = 2.dp,
      ),
      color = colors.line.copy(
        alpha = 0.42f,
      ),
    )
  }

  internal val sidebarIcon: @Composable () -> Unit = {
    FlowLineIcon(
      kind = FlowIconKind.Sidebar,
      color = LocalErmColors.current.ink,
      modifier = Modifier.size(22.dp),
    )
  }

  /**
   * This is a separate copy from ComposableSingletonsSearchScreen.searchPlaceholder and adds a
   * 13sp size. Editing one does not change the other.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "Поиск по чатам",
      color = LocalErmColors.current.inkMute,
      fontSize = 13.sp,
    )
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Search,
      contentDescription = null,
      tint = LocalErmColors.current.inkSoft,
    )
  }

  /**
   * Unlike searchIcon, this icon has a content description, so accessibility services announce it
   * as an action rather than skipping it as decoration.
   */
  internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Очистить поиск",
      tint = LocalErmColors.current.inkSoft,
    )
  }

  /**
   * The hint texts here differ slightly from the search screen's copies: the wording differs, and
   * searchingHint uses a single ellipsis character instead of three dots. Matching them across
   * screens means editing both objects.
   */
  internal val startTypingHint: @Composable LazyItemScope.() -> Unit = {
    SearchHint(
      text = "Начните вводить название или текст сообщения",
    )
  }

  internal val searchingHint: @Composable LazyItemScope.() -> Unit = {
    SearchHint(
      text = "Ищу…",
    )
  }

  internal val noResultsHint: @Composable LazyItemScope.() -> Unit = {
    SearchHint(
      text = "Ничего не найдено",
    )
  }

  /**
   * The projects and chats headers share padding, a 10sp size, SemiBold weight and the muted
   * color, so only their text differs. A style change must be made in both.
   */
  internal val projectsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "ПРОЕКТЫ",
      modifier = Modifier.padding(
        start = 4.dp,
        top = 8.dp,
        bottom = 2.dp,
      ),
      color = LocalErmColors.current.inkMute,
      fontSize = 10.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val chatsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "ЧАТЫ",
      modifier = Modifier.padding(
        start = 4.dp,
        top = 8.dp,
        bottom = 2.dp,
      ),
      color = LocalErmColors.current.inkMute,
      fontSize = 10.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * The overflow trigger is 19dp, the same size as renameIcon and deleteIcon, so all icons in the
   * session actions stay the same size.
   */
  internal val sessionMenuIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.MoreVert,
      contentDescription = "Действия с чатом",
      modifier = Modifier.size(19.dp),
      tint = LocalErmColors.current.inkMute,
    )
  }

  internal val renameLabel: @Composable () -> Unit = {
    Text(
      text = "Переименовать",
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  internal val renameIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Edit,
      contentDescription = null,
      modifier = Modifier.size(19.dp),
    )
  }

  internal val branchMarker: @Composable () -> Unit = {
    Text(
      text = "↳",
      color = LocalErmColors.current.inkMute,
      fontSize = 20.sp,
    )
  }

  /**
   * The delete label and deleteIcon both use the theme red to mark the destructive entry, while
   * renameLabel sets no color and inherits the content color.
   */
  internal val deleteLabel: @Composable () -> Unit = {
    Text(
      text = "Удалить",
      color = LocalErmColors.current.red,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Delete,
      contentDescription = null,
      modifier = Modifier.size(19.dp),
      tint = LocalErmColors.current.red,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
   * there directly.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Закрыть",
      color = LocalErmColors.current.inkSoft,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
