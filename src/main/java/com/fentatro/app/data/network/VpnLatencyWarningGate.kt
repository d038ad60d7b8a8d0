/*
 * Decides whether to show a VPN latency warning, only while a VPN is active and at most once per
 * cooldown. The gate holds the last shown time and updates it under a lock, while the top-level
 * function makes the stateless decision.
 */
package com.fentatro.app.data.network

/**
 * Thirty minutes, in milliseconds.
 */
const val VPN_LATENCY_WARNING_COOLDOWN_MILLIS = 30 * 60 * 1_000L

class VpnLatencyWarningGate(
    private val cooldownMillis: Long = VPN_LATENCY_WARNING_COOLDOWN_MILLIS
) {
    private var lastShownAtElapsedMillis: Long? = null

    fun shouldShow(vpnActive: Boolean, nowElapsedMillis: Long): Boolean {
        return synchronized(this) {
            val shouldShow = shouldShowVpnLatencyWarning(
                vpnActive = vpnActive,
                lastShownAtElapsedMillis = lastShownAtElapsedMillis,
                nowElapsedMillis = nowElapsedMillis,
                cooldownMillis = cooldownMillis
            )
            if (shouldShow) {
                // Only a warning that is shown restarts the cooldown, so calls that return false
                // leave the last shown time unchanged.
                lastShownAtElapsedMillis = nowElapsedMillis
            }
            shouldShow
        }
    }
}

fun shouldShowVpnLatencyWarning(
    vpnActive: Boolean,
    lastShownAtElapsedMillis: Long?,
    nowElapsedMillis: Long,
    cooldownMillis: Long = VPN_LATENCY_WARNING_COOLDOWN_MILLIS
): Boolean {
    if (!vpnActive) return false
    val lastShown = lastShownAtElapsedMillis ?: return true
    // With the default cooldown of 1,800,000, a warning last shown at 1,000 shows again at
    // 1,801,000 or later.
    return nowElapsedMillis - lastShown >= cooldownMillis
}
