/*
 * Wraps a ToneSettingsViewModel receiver as a no-argument function, and each call to it runs
 * saveCustom.
 */
package com.fentatro.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToneSaveCustomReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, ToneSettingsViewModel::class.java, "saveCustom", "saveCustom()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as ToneSettingsViewModel).saveCustom()
    }
}
