/*
 * Lists the four network states a TelecomAccount can report.
 */
package com.fentatro.app.data.agent

enum class TelecomNetworkStatus {
    WORKING,
    LIMITED,
    SUSPENDED,
    OUTAGE
}
