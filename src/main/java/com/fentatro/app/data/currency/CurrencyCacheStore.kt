/*
 * Persists the raw rate XML with its fetch time, capped at one mebibyte.
 */
package com.fentatro.app.data.currency

internal const val MAX_CURRENCY_XML_BYTES = 1024 * 1024

interface CurrencyCacheStore {
    fun read(): StoredCurrencyPayload?
    fun write(payload: StoredCurrencyPayload)
    fun clear()
}
