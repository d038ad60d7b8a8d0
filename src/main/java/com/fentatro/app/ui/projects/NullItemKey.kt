/*
 * Function object that ignores its argument and always returns null.
 */
package com.fentatro.app.ui.projects

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
