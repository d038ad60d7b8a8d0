/*
 * Tracks distinct lease owners and runs a callback when the set goes from empty to one owner and
 * when it empties again. Every operation locks the instance.
 */
package com.fentatro.app.push

internal class ReferenceCountedExecutionLeases {
    private val owners = mutableSetOf<Any>()

    @get:Synchronized
    internal val activeOwnerCount: Int
        get() = owners.size

    fun acquire(owner: Any, onFirstAcquire: () -> Unit): Boolean = synchronized(this) {
        // A duplicate owner returns false and is not counted twice.
        if (!owners.add(owner)) return false
        if (owners.size != 1) return true
        try {
            onFirstAcquire()
        } catch (throwable: Throwable) {
            // Removing the owner after a failed callback lets the next acquire run the callback
            // again.
            owners.remove(owner)
            throw throwable
        }
        return true
    }

    @Synchronized
    fun release(owner: Any, onLastRelease: () -> Unit) {
        if (!owners.remove(owner) || owners.isNotEmpty()) return
        onLastRelease()
    }

    @Synchronized
    fun reset(onReset: () -> Unit) {
        owners.clear()
        onReset()
    }
}
