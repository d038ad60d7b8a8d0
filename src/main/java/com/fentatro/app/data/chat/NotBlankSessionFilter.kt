/*
 * Predicate that rejects empty or whitespace-only strings and accepts all others.
 */
package com.fentatro.app.data.chat

private object NotBlankSessionFilter : Function1<String, Boolean> {

    override fun invoke(input: String): Boolean = input.isNotBlank()
}
