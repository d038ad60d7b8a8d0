/*
 * A predicate object that rejects account hashes that are empty or only whitespace.
 */
package com.fentatro.app.data.auth

internal object AccountHashNotBlank : (String) -> Boolean {

    override fun invoke(value: String): Boolean = value.isNotBlank()
}
