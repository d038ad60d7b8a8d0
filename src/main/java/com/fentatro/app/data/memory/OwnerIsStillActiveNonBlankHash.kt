/*
 * A predicate that treats an owner hash as usable only when it is not empty or whitespace.
 */
package com.fentatro.app.data.memory

internal object OwnerIsStillActiveNonBlankHash : (String) -> Boolean {
    override fun invoke(p1: String): Boolean = p1.isNotBlank()
}
