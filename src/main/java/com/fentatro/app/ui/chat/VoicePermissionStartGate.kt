/*
 * Holds one start request across a permission prompt and a lifecycle resume. requestStart arms it.
 * A denial yields Denied, and a grant while resumed yields Start. A grant while not resumed is
 * held until onLifecycleResumed returns true. Each firing outcome calls cancel, so one request
 * starts at most once.
 */
package com.fentatro.app.ui.chat

internal class VoicePermissionStartGate {
    var hasPendingRequest = false
        private set

    // Permission was granted while the lifecycle was not resumed; start is deferred until resume.
    private var grantedAwaitingResume = false

    fun requestStart() {
        hasPendingRequest = true
        grantedAwaitingResume = false
    }

    fun onPermissionResult(
        granted: Boolean,
        lifecycleResumed: Boolean,
    ): VoicePermissionResolution {
        // Results that come without a prior requestStart, or after cancel, are ignored.
        if (!hasPendingRequest) return VoicePermissionResolution.None
        if (!granted) {
            cancel()
            return VoicePermissionResolution.Denied
        }
        if (lifecycleResumed) {
            cancel()
            return VoicePermissionResolution.Start
        }
        grantedAwaitingResume = true
        return VoicePermissionResolution.None
    }

    fun onLifecycleResumed(): Boolean {
        val shouldStart = hasPendingRequest && grantedAwaitingResume
        if (shouldStart) cancel()
        return shouldStart
    }

    fun cancel() {
        hasPendingRequest = false
        grantedAwaitingResume = false
    }
}
