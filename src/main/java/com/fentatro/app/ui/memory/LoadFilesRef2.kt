/*
 * Wraps MemoryViewModel.loadFiles on a bound receiver as a zero-argument function value for
 * callbacks.
 */
package com.fentatro.app.ui.memory

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class LoadFilesRef2(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoryViewModel::class.java, "loadFiles", "loadFiles()V", 0), Function0<Any?> {
    override fun invoke() {
        invokeLoadFiles()
    }

    /**
     * Throws ClassCastException for a receiver that is not a MemoryViewModel.
     */
    fun invokeLoadFiles() {
        (this.receiver as MemoryViewModel).loadFiles()
    }
}
