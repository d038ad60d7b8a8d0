package com.fentatro.app.data.api

/** A generated media URL together with the prompt it was made from, if known. */
data class GeneratedMediaDto(
    val url: String,
    val prompt: String? = null,
)
