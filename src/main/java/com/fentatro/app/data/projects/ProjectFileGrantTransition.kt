package com.fentatro.app.data.projects

/**
 * The grant to release once the operation has succeeded and the one to
 * release once it has failed; either may be absent.
 */
data class ProjectFileGrantTransition(
    val releaseAfterSuccess: String?,
    val releaseAfterFailure: String?,
)
