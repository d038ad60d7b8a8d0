/*
 * Describes one generation job: its kind, status, optional prompt and progress, a result, and two
 * separate error text fields.
 */
package com.fentatro.app.data.api

data class GenerationJobDto(
    val id: String,
    val jobId: String? = null,
    val kind: String,
    val prompt: String? = null,
    val status: String,
    val progressPercent: Int? = null,
    val result: GenerationJobResultDto? = null,
    val error: String? = null,
    val errorMessage: String? = null
)
