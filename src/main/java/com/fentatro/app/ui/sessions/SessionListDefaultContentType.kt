package com.fentatro.app.ui.sessions

// Default content type for list items: none.
object SessionListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
