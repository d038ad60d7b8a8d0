/*
 * Ignores its argument and returns null for every input.
 */
package com.fentatro.app.ui.sessions

internal object SearchResultsNullItemMapper : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
