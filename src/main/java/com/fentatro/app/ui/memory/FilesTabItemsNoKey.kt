/*
 * Function object that returns null for any item it receives.
 */
package com.fentatro.app.ui.memory

private object FilesTabItemsNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
