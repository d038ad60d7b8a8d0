/*
 * Asks the repository for a generation job by id under the expected session, returning its
 * nullable result unchanged.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.GenerationJobDto
import com.fentatro.app.data.auth.AuthSessionSnapshot

internal suspend fun ChatViewModel.fetchGenerationJob(
    jobId: String,
    expectedSession: AuthSessionSnapshot,
): GenerationJobDto? = repository.getGenerationJob(jobId, expectedSession)
