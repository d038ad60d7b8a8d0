/*
 * Key function object that ignores its argument and always returns null.
 */
package com.fentatro.app.ui.fentatro

private object ConnectedServicesDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
