/*
 * Request to store a memory fact; canonical defaults to the fact text.
 */
package com.fentatro.app.data.api

data class CreateMemoryFactRequest(
    val fact: String,
    val category: String,
    val canonical: String = fact
)
