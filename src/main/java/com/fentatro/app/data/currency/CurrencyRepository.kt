/*
 * Supplies the current ruble-rate snapshot from the Bank of Russia daily XML, kept in memory for
 * thirty minutes and across restarts through a CurrencyCacheStore. Each current() call runs on the
 * IO dispatcher under one mutex. It restores the stored payload once, returns the in-memory
 * snapshot while it is fresh, and otherwise downloads and parses the XML. If the download fails,
 * it falls back to the last snapshot, marked stale.
 */
package com.fentatro.app.data.currency

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

@Singleton
class CurrencyRepository private constructor(
    private val client: OkHttpClient,
    private val now: () -> Instant,
    private val endpoint: String,
    private val cacheStore: CurrencyCacheStore,
) {
    @Inject
    constructor(
        @Named("weatherOkHttp") client: OkHttpClient,
        @ApplicationContext context: Context,
    ) : this(
        client = client,
        now = { Instant.now() },
        endpoint = CBR_DAILY_RATES_URL,
        cacheStore = SharedPreferencesCurrencyCacheStore(context),
    )

    /**
     * Uses NoOpCurrencyCacheStore, so snapshots are kept only in memory.
     */
    constructor(client: OkHttpClient, now: () -> Instant) : this(
        client = client,
        now = now,
        endpoint = CBR_DAILY_RATES_URL,
        cacheStore = NoOpCurrencyCacheStore,
    )

    constructor(client: OkHttpClient, now: () -> Instant, cacheStore: CurrencyCacheStore) : this(
        client = client,
        now = now,
        endpoint = CBR_DAILY_RATES_URL,
        cacheStore = cacheStore,
    )

    /**
     * Concurrent callers wait their turn, then find the snapshot the first caller just cached
     * instead of each downloading it.
     */
    private val refreshMutex = Mutex()
    @Volatile
    private var cached: CurrencySnapshot? = null
    @Volatile
    private var persistentCacheRead = false

    suspend fun current(forceRefresh: Boolean = false): CurrencySnapshot = withContext(Dispatchers.IO) {
        refreshMutex.withLock {
            val requestedAt = now()
            restorePersistentCacheOnce(requestedAt)
            val currentCache = cached
            // The cache counts as fresh only when requestedAt lies in the half-open window from
            // fetchedAt to fetchedAt plus thirty minutes. A snapshot fetched at 10:00 is served
            // until 10:29:59. A clock set back before 10:00 forces a refetch.
            if (
                currentCache != null &&
                !forceRefresh &&
                !currentCache.isStale &&
                requestedAt >= currentCache.fetchedAt &&
                requestedAt.isBefore(currentCache.fetchedAt.plusSeconds(CACHE_TTL_SECONDS))
            ) {
                return@withLock currentCache
            }

            try {
                val loaded = loadFromInternet(requestedAt)
                cached = loaded.snapshot
                // A failed persistent write is ignored, and the new snapshot is still returned.
                runCatching {
                    cacheStore.write(
                        StoredCurrencyPayload(loaded.rawXml, loaded.snapshot.fetchedAt),
                    )
                }
                loaded.snapshot
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // With no earlier snapshot the error reaches the caller. Otherwise the stale copy
                // replaces the cache, and because isStale fails the freshness check, later calls
                // keep retrying the network.
                cached?.copy(isStale = true)?.also { cached = it } ?: throw e
            }
        }
    }

    /**
     * Resetting persistentCacheRead makes the next current() consult the store again. Failures to
     * clear it are ignored.
     */
    fun clearCache() {
        cached = null
        persistentCacheRead = false
        runCatching { cacheStore.clear() }
    }

    private fun restorePersistentCacheOnce(requestedAt: Instant) {
        if (persistentCacheRead) return
        persistentCacheRead = true

        // A read failure is treated like an empty store.
        val stored = runCatching { cacheStore.read() }.getOrNull() ?: return
        // The payload is accepted only if fetchedAt is not before the epoch and at most one day
        // past requestedAt, and the XML is 1 byte to 1 MiB. Any payload that is rejected or fails
        // to parse is cleared from the store.
        val snapshot = stored.takeIf { payload ->
            !payload.fetchedAt.isBefore(Instant.EPOCH) &&
                !payload.fetchedAt.isAfter(requestedAt.plusSeconds(MAX_FUTURE_CACHE_SKEW_SECONDS)) &&
                payload.rawXml.size in 1..MAX_CURRENCY_XML_BYTES
        }?.let { payload ->
            runCatching {
                // Marked stale so the first current() call still tries the network and serves this
                // snapshot only if that fails.
                parseCbrCurrencyXml(payload.rawXml, payload.fetchedAt).copy(isStale = true)
            }.getOrNull()
        }

        if (snapshot == null) {
            runCatching { cacheStore.clear() }
        } else {
            cached = snapshot
        }
    }

    private fun loadFromInternet(fetchedAt: Instant): LoadedCurrencyPayload {
        val request = Request.Builder()
            .url(endpoint)
            .header("Accept", "application/xml, text/xml;q=0.9")
            .header("User-Agent", "Fentatro-Android/0.2.9")
            .build()

        return client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Банк России временно недоступен (${response.code})" }
            val body = response.body ?: error("Банк России вернул пустой ответ")
            // An unknown length is reported as -1 and passes this check; the read loop below
            // enforces the limit.
            check(body.contentLength() <= MAX_CURRENCY_XML_BYTES) {
                "Ответ Банка России слишком большой"
            }
            val payloadBytes = body.source().let { source ->
                val buffer = Buffer()
                var readBytes = 0L
                // Reads at most one byte past the limit so an oversized body can be detected.
                while (readBytes <= MAX_CURRENCY_XML_BYTES) {
                    // Each read asks for at most 8 KiB and never past the limit plus one in total.
                    // After 1,048,576 bytes the request shrinks to 1 byte, and receiving it makes
                    // readBytes 1,048,577, which fails the check below.
                    val count = source.read(buffer, minOf(READ_CHUNK_BYTES, MAX_CURRENCY_XML_BYTES + 1L - readBytes))
                    if (count == -1L) break
                    readBytes += count
                }
                check(readBytes <= MAX_CURRENCY_XML_BYTES) {
                    "Ответ Банка России слишком большой"
                }
                buffer.readByteArray()
            }
            LoadedCurrencyPayload(
                snapshot = parseCbrCurrencyXml(payloadBytes, fetchedAt),
                rawXml = payloadBytes,
            )
        }
    }

    private companion object {
        const val CBR_DAILY_RATES_URL = "https://www.cbr.ru/scripts/XML_daily.asp"
        const val CACHE_TTL_SECONDS = 30L * 60L
        const val MAX_FUTURE_CACHE_SKEW_SECONDS = 24L * 60L * 60L
        const val READ_CHUNK_BYTES = 8L * 1024L
    }
}
