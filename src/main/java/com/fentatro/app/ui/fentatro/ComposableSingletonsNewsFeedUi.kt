package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the news feed screen.
object ComposableSingletonsNewsFeedUi {
    // Content of the "all news" button: label followed by an arrow icon.
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0412\u0441\u0435 \u043d\u043e\u0432\u043e\u0441\u0442\u0438",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(5.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    // Placeholder list item shown while the feed is loading.
    internal val lambda2: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        NewsFeedSkeletonCard()
    }

    // Content of the "apply topics" button.
    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text(text = "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c \u0442\u0435\u043c\u044b", fontWeight = FontWeight.Bold)
    }
}
