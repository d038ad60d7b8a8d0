/*
 * Wraps a ToneSettingsViewModel receiver as a one-argument string function that forwards each call
 * to setCustomHowReply, along with its name and JVM signature.
 */
package com.fentatro.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToneCustomHowReplyReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, ToneSettingsViewModel::class.java, "setCustomHowReply", "setCustomHowReply(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        (receiver as ToneSettingsViewModel).setCustomHowReply(value)
    }
}
