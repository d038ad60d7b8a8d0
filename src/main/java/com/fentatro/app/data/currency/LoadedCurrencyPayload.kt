package com.fentatro.app.data.currency

/**
 * Holds a snapshot together with raw XML bytes.
 */
internal data class LoadedCurrencyPayload(
    val snapshot: CurrencySnapshot,
    val rawXml: ByteArray,
)
