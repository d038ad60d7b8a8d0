/*
 * Carries raw connection flags and bandwidth figures in kbps; the optional values default to false
 * or zero when omitted.
 */
package com.fentatro.app.data.network

data class NetworkConnectionSignals(
    val hasInternetCapability: Boolean,
    val validated: Boolean,
    val captivePortal: Boolean = false,
    val suspended: Boolean = false,
    val congested: Boolean = false,
    val downstreamBandwidthKbps: Int = 0,
    val upstreamBandwidthKbps: Int = 0
)
