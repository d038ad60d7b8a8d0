/*
 * Keeps three prebuilt composable slots as shared instances. One is a lazy list item that shows
 * ArticleLoadingSkeleton. The other two are button rows that each lay out an outlined icon, a
 * spacer and a text label. The icons pass a null content description, so only the label beside
 * each one describes the button.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * An object's vals are created once, when the object is first accessed, and every later
 * recomposition reuses those same lambda instances.
 */
object ComposableSingletonsNewsArticleReaderUiKt {

    /** LazyItemScope.() -> Unit — loading placeholder item */
    internal val `lambda$500016292`: @Composable (LazyItemScope.() -> Unit) = {
        ArticleLoadingSkeleton()
    }

    /** RowScope.() -> Unit — retry button content */
    @Suppress("ComposableNaming")
    internal val `lambda$29720209`: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(7.dp))
        Text("Попробовать снова")
    }

    /** RowScope.() -> Unit — discuss button content */
    @Suppress("ComposableNaming")
    internal val `lambda$503284728`: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Forum,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.size(9.dp))
        Text(
            text = "Обсудить статью",
            fontWeight = FontWeight.Bold
        )
    }
}
