/*
 * Turns Android connectivity state into a three-level quality (Offline, Degraded, Good) and
 * exposes it both as flows and as one-shot queries. The monitor's callback flow follows the
 * default network, turns each capability change into an update and, when that network is lost,
 * re-reads the active network while flagging a possible handoff gap. Updates are deduplicated,
 * passed through stabilizeTransientOffline so a brief gap after a usable connection is not shown
 * as Offline, then deduplicated again. isOnline reduces quality to a boolean, and the VPN warning
 * check reads the current capabilities and leaves the decision to a gate.
 */
package com.fentatro.app.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Both limits only degrade when the bandwidth is at least 1, so a reported 0 does not by itself
 * mark the link as slow.
 */
private const val DEGRADED_DOWNSTREAM_KBPS = 2_000
private const val DEGRADED_UPSTREAM_KBPS = 512
private const val TRANSIENT_OFFLINE_GRACE_MILLIS = 1_000L

/**
 * Null signals, no internet capability, or a captive portal give Offline before any quality check.
 * For example, validated with downstream 1500 and upstream 0 gives Degraded, because 1500 is in 1
 * until 2000.
 */
fun networkConnectionQuality(signals: NetworkConnectionSignals?): NetworkConnectionQuality {
    if (
        signals == null ||
        !signals.hasInternetCapability ||
        signals.captivePortal
    ) {
        return NetworkConnectionQuality.Offline
    }
    val degraded = !signals.validated ||
        signals.suspended ||
        signals.congested ||
        signals.downstreamBandwidthKbps in
        1 until DEGRADED_DOWNSTREAM_KBPS ||
        signals.upstreamBandwidthKbps in 1 until DEGRADED_UPSTREAM_KBPS
    return if (degraded) {
        NetworkConnectionQuality.Degraded
    } else {
        NetworkConnectionQuality.Good
    }
}

// Holds back an Offline caused by a transient handoff gap for the grace period,
// so a quickly following usable update replaces it without publishing Offline.
fun Flow<NetworkConnectionUpdate>.stabilizeTransientOffline(
    gracePeriodMillis: Long = TRANSIENT_OFFLINE_GRACE_MILLIS
): Flow<NetworkConnectionQuality> {
    return channelFlow {
        // Shared between the collector and the launched delay coroutine. Only one held-back
        // Offline exists at a time.
        var pendingOffline: Job? = null
        var hasPublishedUsableConnection = false
        collect { update ->
            val quality = update.quality
            // Any new update cancels a pending Offline, so a recovery inside the grace period
            // replaces it. A second gap Offline restarts the timer.
            pendingOffline?.cancel()
            pendingOffline = null

            // Offline is held back only after a usable quality has been published. A startup
            // Offline, a plain Offline or a zero grace period is sent at once.
            if (
                quality == NetworkConnectionQuality.Offline &&
                update.transientHandoffGap &&
                hasPublishedUsableConnection &&
                gracePeriodMillis > 0L
            ) {
                pendingOffline = launch {
                    delay(gracePeriodMillis)
                    send(NetworkConnectionQuality.Offline)
                }
            } else {
                if (quality.hasInternet) {
                    hasPublishedUsableConnection = true
                }
                send(quality)
            }
        }
    }
}

/**
 * Null capabilities give null signals and so Offline. Below Android P, suspended and congested are
 * always false because those capabilities are not checked.
 */
private fun NetworkCapabilities?.connectionQuality(): NetworkConnectionQuality {
    return networkConnectionQuality(
        this?.let { capabilities ->
            NetworkConnectionSignals(
                hasInternetCapability = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ),
                validated = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                ),
                captivePortal = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
                ),
                suspended = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
                    ),
                congested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED
                    ),
                downstreamBandwidthKbps = capabilities.linkDownstreamBandwidthKbps,
                upstreamBandwidthKbps = capabilities.linkUpstreamBandwidthKbps
            )
        }
    )
}

private fun NetworkCapabilities?.isVpnTransport(): Boolean {
    // Returns false when there are no capabilities to check.
    return this?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}

@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context
) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val vpnLatencyWarningGate = VpnLatencyWarningGate()

    val connectionQuality: Flow<NetworkConnectionQuality> = callbackFlow {
        // Only the network last reported by onAvailable is followed, and capability changes for
        // any other network are ignored.
        var callbackDefaultNetwork: Network? = null

        fun publishCurrent(handoffMayBeInProgress: Boolean = false) {
            trySend(currentConnectionUpdate(handoffMayBeInProgress))
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                callbackDefaultNetwork = network
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (network == callbackDefaultNetwork) {
                    trySend(NetworkConnectionUpdate(capabilities.connectionQuality()))
                }
            }

            override fun onLost(network: Network) {
                if (network == callbackDefaultNetwork) {
                    callbackDefaultNetwork = null
                    // The default network is gone, so the active network is queried again. If it
                    // has no capabilities, the update is flagged as a gap, which lets the
                    // stabilizer hold back the Offline.
                    publishCurrent(handoffMayBeInProgress = true)
                }
            }

            override fun onUnavailable() {
                callbackDefaultNetwork = null
                // Sends Offline directly without re-querying the active network.
                trySend(NetworkConnectionUpdate(NetworkConnectionQuality.Offline))
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Gives collectors an initial snapshot before any callback arrives.
        publishCurrent()
        awaitClose { 
            // Runs when the collector cancels, so the callback lives only as long as the flow.
            connectivityManager.unregisterNetworkCallback(callback) 
        }
    }
        .distinctUntilChanged()
        .stabilizeTransientOffline()
        .distinctUntilChanged()

    val isOnline: Flow<Boolean> = connectionQuality
        .map { it.hasInternet }
        .distinctUntilChanged()

    fun currentConnectionQuality(): NetworkConnectionQuality {
        return currentConnectionUpdate().quality
    }

    /**
     * The gap flag is set only when the caller reports a possible handoff and the active network
     * has no capabilities.
     */
    private fun currentConnectionUpdate(handoffMayBeInProgress: Boolean = false): NetworkConnectionUpdate {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return NetworkConnectionUpdate(
            quality = capabilities.connectionQuality(),
            transientHandoffGap = handoffMayBeInProgress && capabilities == null
        )
    }

    fun isCurrentlyOnline(): Boolean = currentConnectionQuality().hasInternet

    /**
     * Reads the live capabilities on every call and passes the elapsed realtime clock to the gate,
     * which decides whether to show the warning.
     */
    fun shouldShowVpnLatencyWarning(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return vpnLatencyWarningGate.shouldShow(
            vpnActive = capabilities.isVpnTransport(),
            nowElapsedMillis = SystemClock.elapsedRealtime()
        )
    }
}
