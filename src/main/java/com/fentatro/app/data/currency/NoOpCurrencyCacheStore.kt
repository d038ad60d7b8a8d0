/*
 * Cache store that never persists: read yields null, while write and clear do nothing.
 */
package com.fentatro.app.data.currency

object NoOpCurrencyCacheStore : CurrencyCacheStore {
    override fun read(): StoredCurrencyPayload? = null

    override fun write(payload: StoredCurrencyPayload) = Unit

    override fun clear() = Unit
}
