package com.fentatro.app.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context
) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val vpnLatencyWarningGate = VpnLatencyWarningGate()

    val connectionQuality: Flow<NetworkConnectionQuality> = callbackFlow {
        var callbackDefaultNetwork: Network? = null

        fun publishCurrent(handoffMayBeInProgress: Boolean = false) {
            trySend(currentConnectionUpdate(handoffMayBeInProgress))
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                callbackDefaultNetwork = network
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Only updates for the network last reported by onAvailable are forwarded, so
                // capability changes on other networks never reach collectors.
                if (network == callbackDefaultNetwork) {
                    trySend(NetworkConnectionUpdate(capabilities.connectionQuality()))
                }
            }

            override fun onLost(network: Network) {
                if (network == callbackDefaultNetwork) {
                    callbackDefaultNetwork = null
                    // The lost network has no capabilities left to read, so the active network is
                    // queried again; the update is marked as a handoff only when that query also
                    // finds no capabilities.
                    publishCurrent(handoffMayBeInProgress = true)
                }
            }

            override fun onUnavailable() {
                callbackDefaultNetwork = null
                trySend(NetworkConnectionUpdate(NetworkConnectionQuality.Offline))
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Registering before this first query means a change that lands between the two is still
        // delivered.
        publishCurrent()
        // Runs when the last collector cancels, so the callback is never left registered.
        awaitClose { 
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

    private fun currentConnectionUpdate(handoffMayBeInProgress: Boolean = false): NetworkConnectionUpdate {
        val activeNetwork = connectivityManager.activeNetwork
        // Both calls can yield null when no network is active.
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return NetworkConnectionUpdate(
            quality = capabilities.connectionQuality(),
            isHandoffInProgress = handoffMayBeInProgress && capabilities == null
        )
    }

    fun isCurrentlyOnline(): Boolean = currentConnectionQuality().hasInternet

    fun shouldShowVpnLatencyWarning(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // elapsedRealtime is monotonic, so wall-clock changes cannot shift the gate's timing.
        return vpnLatencyWarningGate.shouldShow(
            isVpn = capabilities.isVpnTransport(),
            nowMillis = SystemClock.elapsedRealtime()
        )
    }
}
