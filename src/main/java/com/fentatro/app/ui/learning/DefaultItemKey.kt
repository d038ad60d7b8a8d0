/*
 * A single shared key function that returns null for every item, whatever its type.
 */
package com.fentatro.app.ui.learning

private object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
