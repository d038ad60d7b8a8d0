/*
 * Works the same way for item keys: the key function receives items[index], and its result is
 * returned unchanged.
 */
package com.fentatro.app.ui.learning

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
