/*
 * Suspend check that takes no input and always answers true.
 */
package com.fentatro.app.data.memory

internal object MemoryRepositoryOwnerIsStillActiveSessionMatches1 : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean = true
}
