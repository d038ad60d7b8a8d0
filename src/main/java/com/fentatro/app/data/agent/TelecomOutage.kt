/*
 * Describes one outage an account can carry; only estimatedRestoreAt may be null.
 */
package com.fentatro.app.data.agent

import java.time.Instant

data class TelecomOutage(
    val kind: String,
    val affectedService: String,
    val startedAt: Instant,
    val estimatedRestoreAt: Instant?,
    val reason: String,
    val status: String,
    val updatedAt: Instant
)
