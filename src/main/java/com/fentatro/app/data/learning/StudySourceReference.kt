/*
 * Optional source pointer; validateSource requires a positive page and caps label and quote
 * lengths.
 */
package com.fentatro.app.data.learning

data class StudySourceReference(
    val page: Int? = null,
    val label: String = "",
    val quote: String = ""
)
