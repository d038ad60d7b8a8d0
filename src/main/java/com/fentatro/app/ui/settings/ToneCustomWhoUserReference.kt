/*
 * Wraps a ToneSettingsViewModel receiver as a one-argument string function that passes each value
 * to setCustomWhoUser, along with its name and JVM signature.
 */
package com.fentatro.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToneCustomWhoUserReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, ToneSettingsViewModel::class.java, "setCustomWhoUser", "setCustomWhoUser(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        (receiver as ToneSettingsViewModel).setCustomWhoUser(value)
    }
}
