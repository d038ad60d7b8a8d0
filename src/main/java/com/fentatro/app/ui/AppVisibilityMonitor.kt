package com.fentatro.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global (singleton) foreground/background signal.
 *
 * Starts out as background until [onForeground] is called.
 */
internal object AppVisibilityMonitor {
    private val _isForeground = MutableStateFlow(false)

    /**
     * Setting the same value twice emits nothing, since StateFlow skips equal values, so
     * collectors see only changes.
     */
    val isForeground: StateFlow<Boolean> = _isForeground.asStateFlow()

    fun onForeground() {
        _isForeground.value = true
    }

    fun onBackground() {
        _isForeground.value = false
    }
}
