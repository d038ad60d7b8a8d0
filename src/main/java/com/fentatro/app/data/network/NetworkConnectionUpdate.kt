/*
 * Pairs a connection quality with a transient handoff gap flag that defaults to false.
 */
package com.fentatro.app.data.network

data class NetworkConnectionUpdate(
    val quality: NetworkConnectionQuality,
    val transientHandoffGap: Boolean = false
)
