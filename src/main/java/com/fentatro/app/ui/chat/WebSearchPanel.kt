package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.web.WebSearchImage

/** Web-search result panel attached to an assistant message. */
data class WebSearchPanel(
    val messageId: String,
    val query: String,
    val sources: List<WebSource>,
    val image: WebSearchImage? = null,
    val imageLoading: Boolean = false,
    val imageLookupKey: String? = null,
)
