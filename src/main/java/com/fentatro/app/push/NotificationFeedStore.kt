/*
 * Keeps a local feed of push notifications, newest first and capped at 30 entries, in a StateFlow
 * that is mirrored to SharedPreferences as JSON. The item-changing calls take stateLock and load
 * the stored list on first use. They then update the flow and write it back. ingest, markRead and
 * markAllRead refresh the widget only when the list changed, while clear always refreshes it, and
 * the widget call runs outside the lock. A separate flow carries a one-shot brief-scroll request
 * that callers set and clear.
 */
package com.fentatro.app.push

import android.content.Context
import android.content.SharedPreferences
import com.fentatro.app.widget.FentatroWidgetUpdater
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Локальная лента уведомлений. */
object NotificationFeedStore {

    private const val PREFS = "fentatro_notification_feed"
    private const val KEY = "items_v1"
    /**
     * Both ingest and the initial load trim with take(MAX), so entries past the 30 newest are
     * dropped.
     */
    private const val MAX = 30

    private val gson = Gson()
    private val stateLock = Any()

    data class FeedItem(
        val id: String,
        val kind: String,
        val title: String,
        val body: String,
        val receivedAt: Long,
        var read: Boolean,
        val priceWatchId: String? = null,
        val route: String? = null,
        val generationId: String? = null,
    )

    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    val items: StateFlow<List<FeedItem>> = _items.asStateFlow()

    /** Время запроса прокрутки к брифу; null — запроса нет. */
    private val _pendingBriefScroll = MutableStateFlow<Long?>(null)
    val pendingBriefScroll: StateFlow<Long?> = _pendingBriefScroll.asStateFlow()

    fun requestBriefScroll() {
        // A timestamp instead of a flag makes repeated requests distinct values, so StateFlow
        // emits again unless two requests land in the same millisecond.
        _pendingBriefScroll.value = System.currentTimeMillis()
    }

    fun consumeBriefScroll() {
        _pendingBriefScroll.value = null
    }

    /**
     * Guarded by stateLock and set by ensureLoadedLocked and clear.
     */
    private var loaded = false

    private val iataCity = mapOf(
        "MOW" to "Москва",
        "LED" to "Петербург",
        "BUD" to "Будапешт",
        "IST" to "Стамбул",
        "AER" to "Сочи",
        "AYT" to "Анталья",
        "DXB" to "Дубай",
        "TBS" to "Тбилиси",
        "EVN" to "Ереван",
        "KZN" to "Казань",
    )

    fun citiesFromRoute(route: String?): String? {
        if (route.isNullOrBlank()) return null
        // Codes not in iataCity pass through unchanged, so "MOW-XYZ" becomes "Москва → XYZ".
        return route.split("-").joinToString(" → ") { iata -> iataCity[iata] ?: iata }
    }

    fun load(context: Context) = synchronized(stateLock) {
        ensureLoadedLocked(context)
    }

    fun ingest(context: Context, data: Map<String, String>) {
        val shouldWidget = synchronized(stateLock) {
            ensureLoadedLocked(context)
            val type = data["type"] ?: "generic"
            val id = data["notificationId"]
                ?: listOf(type, data["priceWatchId"].orEmpty(), System.currentTimeMillis().toString())
                    .joinToString("-")
            val existing = _items.value
            // A repeated id is ignored and returns false, so nothing is persisted and the widget
            // is not refreshed.
            if (existing.any { it.id == id }) {
                return@synchronized false
            }
            val (title, body) = displayText(type, data)
            val item = FeedItem(
                id = id,
                kind = type,
                title = title,
                body = body,
                receivedAt = System.currentTimeMillis(),
                read = false,
                priceWatchId = data["priceWatchId"],
                route = data["route"],
                generationId = data["generationId"],
            )
            // The new item is prepended, so take(MAX) drops the oldest tail.
            _items.value = (listOf(item) + existing).take(MAX)
            persistLocked(context)
            true
        }
        if (shouldWidget) {
            FentatroWidgetUpdater.refreshToday(context)
        }
    }

    fun markAllRead(context: Context) {
        val shouldWidget = synchronized(stateLock) {
            ensureLoadedLocked(context)
            if (_items.value.any { !it.read }) {
                _items.value = _items.value.map { it.copy(read = true) }
                persistLocked(context)
                true
            } else {
                false
            }
        }
        if (shouldWidget) {
            FentatroWidgetUpdater.refreshToday(context)
        }
    }

    fun markRead(context: Context, id: String) {
        val shouldWidget = synchronized(stateLock) {
            ensureLoadedLocked(context)
            val updated = _items.value.map { if (it.id == id) it.copy(read = true) else it }
            // Data-class equality makes the lists equal when no id matches or the item was already
            // read, so nothing is written.
            if (updated == _items.value) {
                return@synchronized false
            }
            _items.value = updated
            persistLocked(context)
            true
        }
        if (shouldWidget) {
            FentatroWidgetUpdater.refreshToday(context)
        }
    }

    fun clear(context: Context) {
        synchronized(stateLock) {
            // Setting loaded skips the lazy read, so the stored list is never merged back after
            // the wipe.
            loaded = true
            _items.value = emptyList()
            _pendingBriefScroll.value = null
            persistLocked(context)
        }
        FentatroWidgetUpdater.refreshToday(context)
    }

    private fun displayText(kind: String, data: Map<String, String>): Pair<String, String> {
        if (kind == "price_drop") {
            val cities = citiesFromRoute(data["route"]) ?: "Билеты"
            val oldP = data["oldPrice"]?.toDoubleOrNull()
            val newP = data["newPrice"]?.toDoubleOrNull()
            // The oldP > 0 check avoids division by zero, and toInt truncates, so old 10000 and
            // new 8500 give 15, shown as "−15%".
            val pct = if (oldP != null && newP != null && oldP > 0) {
                (((1.0 - newP / oldP) * 100).toInt())
            } else {
                null
            }
            if (oldP != null && newP != null && pct != null) {
                val oldLabel = formatRub(oldP)
                val newLabel = formatRub(newP)
                return "✈️ Цена на билеты упала" to
                    "$cities: было $oldLabel ₽ → стало $newLabel ₽ (−$pct%)"
            }
            // Missing or non-numeric prices fall back to the route cities alone as the body.
            return "✈️ Цена на билеты упала" to cities
        }
        if (kind == "generation_ready") {
            val videos = data["kind"] == "video"
            val body = if (videos) "Видео готово 🎬" else "Картинка готова 🖼"
            return "Ермолай" to body
        }
        val title = data["title"] ?: "Ермолай"
        val body = data["body"] ?: "Новое уведомление"
        return title to body
    }

    private fun formatRub(value: Double): String =
        "%,d".format(value.toLong()).replace(',', ' ')

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun ensureLoadedLocked(context: Context) {
        if (loaded) return
        val raw = prefs(context).getString(KEY, null)
        val parsed = if (raw != null) {
            // Malformed JSON or a null parse result yields an empty list instead of an exception.
            runCatching {
                val type = object : TypeToken<List<FeedItem>>() {}.type
                gson.fromJson<List<FeedItem>>(raw, type) ?: emptyList()
            }.getOrElse { emptyList() }
        } else {
            emptyList()
        }
        val existing = _items.value
        // In-memory items come first, so distinctBy keeps them on an id clash before the list is
        // re-sorted newest first.
        val merged = (existing + parsed)
            .distinctBy { it.id }
            .sortedByDescending { it.receivedAt }
            .take(MAX)
        _items.value = merged
        loaded = true
    }

    private fun persistLocked(context: Context) {
        // apply writes the whole current list in the background without blocking the caller.
        prefs(context).edit()
            .putString(KEY, gson.toJson(_items.value))
            .apply()
    }
}
