/*
 * Holds an immutable snapshot of one telecom account, pairing a TelecomNetworkStatus with an
 * optional TelecomOutage.
 */
package com.fentatro.app.data.agent

import java.time.Instant

/**
 * As a data class, equality and copy cover all fifteen fields, lastUpdatedAt included.
 */
data class TelecomAccount(
    val id: String,
    val title: String,
    val accountNumberMasked: String,
    val serviceType: String,
    val networkStatus: TelecomNetworkStatus,
    val balance: Int,
    val currency: String,
    val tariffName: String,
    val speed: String?,
    val nextChargeDate: String,
    val nextChargeAmount: Int,
    val packageRemaining: String?,
    val outage: TelecomOutage?,
    val paymentUrl: String?,
    val lastUpdatedAt: Instant
)
