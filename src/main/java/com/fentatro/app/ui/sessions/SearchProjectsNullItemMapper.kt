/*
 * Ignores its argument and returns null for every input.
 */
package com.fentatro.app.ui.sessions

internal object SearchProjectsNullItemMapper : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
