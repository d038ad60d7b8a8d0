/*
 * Wraps a ToneSettingsViewModel receiver as a one-argument string function that hands each value
 * to setCustomWhoYou, along with its name and JVM signature.
 */
package com.fentatro.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToneCustomWhoYouReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, ToneSettingsViewModel::class.java, "setCustomWhoYou", "setCustomWhoYou(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        (receiver as ToneSettingsViewModel).setCustomWhoYou(value)
    }
}
