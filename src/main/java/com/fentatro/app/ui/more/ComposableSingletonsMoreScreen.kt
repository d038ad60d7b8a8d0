/*
 * Holds three prebuilt composable lambdas as fixed singleton values, so callers can pass the same
 * instance on every recomposition instead of creating a new one.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

object ComposableSingletonsMoreScreen {
  /**
   * Scanner icon at 23dp, tinted with the theme ink colour read from LocalErmColors during
   * composition, so it follows theme changes.
   */
  internal val `lambda-1853621744`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.QrCodeScanner,
      contentDescription = "Подключить веб по QR-коду",
      modifier = Modifier.size(23.dp),
      tint = LocalErmColors.current.ink,
    )
  }

  /**
   * Content for a lazy list item slot that only renders AppVersionFooter.
   */
  internal val `lambda-173241578`: @Composable LazyItemScope.() -> Unit = {
    AppVersionFooter()
  }

  /**
   * Semibold 14sp label for a RowScope slot such as a button's content.
   */
  internal val `lambda-1712808361`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
