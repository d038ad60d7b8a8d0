/*
 * Content-type function that returns null for any item, whatever the argument.
 */
package com.fentatro.app.ui.memory

private object MemoryInboxTabNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
