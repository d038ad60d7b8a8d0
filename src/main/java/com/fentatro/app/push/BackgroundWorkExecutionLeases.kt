/*
 * Tracks which owners hold a background-work lease and which kind of work each holds, all under
 * the instance's own lock. Acquire and release pass the highest-priority kind among the remaining
 * holders to the caller's callbacks, which run while the lock is held.
 */
package com.fentatro.app.push

internal class BackgroundWorkExecutionLeases {

    fun acquire(
        owner: Any,
        workKind: ChatBackgroundWorkKind,
        onStartOrUpdate: (ChatBackgroundWorkKind) -> Unit,
    ): Boolean = synchronized(this) {
        val previous = owners[owner]
        // Acquiring the same kind again does nothing and returns false, while a different kind
        // replaces the owner's entry.
        if (previous == workKind) return@synchronized false
        owners[owner] = workKind
        try {
            onStartOrUpdate(activeKind())
        } catch (throwable: Throwable) {
            // Roll back the lease so a failed start leaves no stale owner behind.
            if (previous == null) {
                owners.remove(owner)
            } else {
                owners[owner] = previous
            }
            throw throwable
        }
        true
    }

    @Synchronized
    fun release(
        owner: Any,
        onUpdate: (ChatBackgroundWorkKind) -> Unit,
        onLastRelease: () -> Unit,
    ) {
        if (owners.remove(owner) == null) return
        if (owners.isEmpty()) {
            onLastRelease()
        } else {
            onUpdate(activeKind())
        }
    }

    @Synchronized
    fun reset(onReset: () -> Unit) {
        owners.clear()
        onReset()
    }

    @get:Synchronized
    internal val activeOwnerCount: Int
        get() = owners.size

    @Synchronized
    fun containsOwner(owner: Any): Boolean = owners.containsKey(owner)

    /**
     * If owners hold Response and VideoGeneration, this yields VideoGeneration, because its
     * priority of 3 beats 0.
     */
    private fun activeKind(): ChatBackgroundWorkKind =
        owners.values.maxBy { it.priority }

    private val owners = LinkedHashMap<Any, ChatBackgroundWorkKind>()
}
