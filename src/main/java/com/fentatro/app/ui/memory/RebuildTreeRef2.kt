/*
 * Wraps MemoryViewModel.rebuildTree on a bound receiver as a zero-argument function value for
 * callback use.
 */
package com.fentatro.app.ui.memory

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class RebuildTreeRef2(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoryViewModel::class.java, "rebuildTree", "rebuildTree()V", 0), Function0<Any?> {
    override fun invoke() {
        invokeRebuildTree()
    }

    /**
     * Throws ClassCastException unless the receiver is a MemoryViewModel.
     */
    fun invokeRebuildTree() {
        (this.receiver as MemoryViewModel).rebuildTree()
    }
}
