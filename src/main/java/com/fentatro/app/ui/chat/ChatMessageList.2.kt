/*
 * Wraps the two welcome views and the incognito banner as LazyItemScope lambdas, so each can be
 * handed directly to a lazy list as an item's content.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val NewChatWelcomeItem: @Composable LazyItemScope.() -> Unit = {
    NewChatWelcome()
}

internal val PrivateChatWelcomeItem: @Composable LazyItemScope.() -> Unit = {
    PrivateChatWelcome()
}

internal val IncognitoModeBannerItem: @Composable LazyItemScope.() -> Unit = {
    IncognitoBanner()
}
