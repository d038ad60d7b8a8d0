package com.fentatro.app.ui.media

// Every item shares the default (null) content type.
class IndexedItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in the key and span functions.
        items[index]
        return null
    }
}
