/*
 * A content-type function that ignores its item and always returns null.
 */
package com.fentatro.app.ui.memory

private object MemoryTreeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
