/*
 * Grades a connection as Good, Degraded or Offline, and only Offline reports no internet.
 */
package com.fentatro.app.data.network

enum class NetworkConnectionQuality {
    Good,
    Degraded,
    Offline;

    val hasInternet: Boolean
        get() = this != Offline
}
