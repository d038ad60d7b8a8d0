/*
 * Holds a light plus glyph, a small edit icon and a delete label as object fields, so drawer
 * project views can pass the same lambda instances as slot content. The plus glyph reads its color
 * from LocalErmColors only when it runs, so it follows the ErmColors provided above it.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.theme.LocalErmColors

// Shared stateless composable lambdas used by the drawer project views.
internal object ComposableSingletonsDrawerProjects {
  internal val plusLabel: @Composable () -> Unit = {
    Text(
      text = "+",
      color = LocalErmColors.current.ink,
      fontSize = 24.sp,
      fontWeight = FontWeight.Light,
    )
  }

  /**
   * A null contentDescription marks the pencil as decorative for accessibility, so the control
   * around it has to carry the meaning.
   */
  internal val editIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Edit,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
  }

  /**
   * The RowScope receiver lets this be passed directly as a Row-based slot such as a button's
   * content. Because no color is set, Text takes the enclosing content color.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Удалить",
    )
  }
}
