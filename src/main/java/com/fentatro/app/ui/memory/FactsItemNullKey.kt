/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.fentatro.app.ui.memory

private object FactsItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
