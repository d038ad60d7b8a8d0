/*
 * Wraps a ToneSettingsViewModel receiver as a no-argument function, and each call to it runs load.
 */
package com.fentatro.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToneLoadReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, ToneSettingsViewModel::class.java, "load", "load()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as ToneSettingsViewModel).load()
    }
}
