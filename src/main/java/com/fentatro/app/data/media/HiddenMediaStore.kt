/*
 * Keeps a persisted set of hidden media URLs and exposes it as a StateFlow. The set is read from
 * shared preferences at construction, so preferences must be declared before _urls. It is reread
 * whenever the hidden-URL key changes or the preferences are cleared. Calls to hide canonicalise
 * the incoming URLs, merge them in and write the result back.
 */
package com.fentatro.app.data.media

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class HiddenMediaStore @Inject constructor(
    @ApplicationContext context: Context
) {
    private val preferences = context.getSharedPreferences(MEDIA_PREFERENCES, Context.MODE_PRIVATE)
    private val _urls = MutableStateFlow(readUrls())
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // A null key means the preferences were cleared.
        if (key == null || key == HIDDEN_MEDIA_URLS) {
            _urls.value = readUrls()
        }
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    val urls: StateFlow<Set<String>> = _urls.asStateFlow()

    fun current(): Set<String> = _urls.value

    @Synchronized
    fun hide(rawUrls: Set<String>) {
        if (rawUrls.isEmpty()) return
        val next = current() + rawUrls.map(::canonicalMediaPreferenceUrl)
        // Skips the write when every incoming URL, once canonicalised, was already hidden.
        if (next == current()) return
        _urls.value = next
        preferences.edit().putStringSet(HIDDEN_MEDIA_URLS, next).apply()
    }

    /**
     * Canonicalises stored entries so they compare equal to URLs merged by hide.
     */
    private fun readUrls(): Set<String> {
        return preferences.getStringSet(HIDDEN_MEDIA_URLS, emptySet())
            .orEmpty()
            .mapTo(linkedSetOf(), ::canonicalMediaPreferenceUrl)
    }
}
