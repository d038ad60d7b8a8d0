package com.fentatro.app.data.currency

/**
 * Holds a snapshot together with raw XML bytes; private to this file.
 */
private data class LoadedCurrencyPayload(
    val snapshot: CurrencySnapshot,
    val rawXml: ByteArray,
)
