/*
 * Keeps the raw rate XML and its fetch time in private app SharedPreferences, with the bytes as
 * unwrapped Base64 and the time as an ISO-8601 string. write checks the sizes, then saves the
 * version, XML and time together with commit. read returns null unless the version, both strings,
 * the decoded size and the timestamp all pass their checks. clear removes all three keys.
 */
package com.fentatro.app.data.currency

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.time.Instant

class SharedPreferencesCurrencyCacheStore(
    context: Context,
) : CurrencyCacheStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override fun read(): StoredCurrencyPayload? {
        // Entries written under another version, or never written (default 0), count as absent.
        if (preferences.getInt(KEY_VERSION, 0) != CACHE_VERSION) return null
        val encodedXml = preferences.getString(KEY_XML, null) ?: return null
        // String lengths are checked before decoding, so an oversized stored string is never
        // decoded.
        if (encodedXml.length !in 1..MAX_ENCODED_XML_CHARS) return null
        val encodedFetchedAt = preferences.getString(KEY_FETCHED_AT, null) ?: return null
        if (encodedFetchedAt.length !in 1..MAX_INSTANT_CHARS) return null
        val rawXml = try {
            Base64.decode(encodedXml, Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            return null
        }
        if (rawXml.size !in 1..1_048_576) return null
        // A timestamp that cannot be parsed makes the whole entry unreadable.
        val fetchedAt = runCatching { Instant.parse(encodedFetchedAt) }.getOrNull() ?: return null
        return StoredCurrencyPayload(
            rawXml = rawXml,
            fetchedAt = fetchedAt,
        )
    }

    override fun write(payload: StoredCurrencyPayload) {
        require(payload.rawXml.size in 1..1_048_576)
        val encodedXml = Base64.encodeToString(payload.rawXml, Base64.NO_WRAP)
        require(encodedXml.length <= MAX_ENCODED_XML_CHARS)
        // commit writes synchronously and reports success, so a failed save throws
        // IllegalStateException rather than being lost.
        check(
            preferences.edit()
                .putInt(KEY_VERSION, CACHE_VERSION)
                .putString(KEY_XML, encodedXml)
                .putString(KEY_FETCHED_AT, payload.fetchedAt.toString())
                .commit(),
        ) {
            "Unable to persist public currency cache"
        }
    }

    override fun clear() {
        // apply saves asynchronously and reports no failure.
        preferences.edit()
            .remove(KEY_VERSION)
            .remove(KEY_XML)
            .remove(KEY_FETCHED_AT)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "fentatro_public_currency_cache"
        const val KEY_VERSION = "version"
        const val KEY_XML = "cbr_xml"
        const val KEY_FETCHED_AT = "fetched_at"
        const val CACHE_VERSION = 1
        const val MAX_INSTANT_CHARS = 64
        // Base64 length of the largest accepted payload (1 MiB)
        const val MAX_ENCODED_XML_CHARS = (((1_048_576 + 2) / 3) * 4)
    }
}
