/*
 * Wraps a per-item key function so it takes a list index, returning that item's non-null key.
 */
package com.fentatro.app.ui.memory

private class MemoryInboxTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
