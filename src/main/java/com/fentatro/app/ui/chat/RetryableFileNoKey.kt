/*
 * Key function that ignores its item and always returns null.
 */
package com.fentatro.app.ui.chat

object RetryableFileNoKey : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
