/*
 * Invokes the given load-more callback once and does nothing else.
 */
package com.fentatro.app.ui.media

internal fun loadMoreMedia(onLoadMore: () -> Unit) {
    onLoadMore()
}
