/*
 * Raw rate XML bytes paired with the instant they were fetched.
 */
package com.fentatro.app.data.currency

import java.time.Instant

data class StoredCurrencyPayload(
    val rawXml: ByteArray,
    val fetchedAt: Instant,
)
