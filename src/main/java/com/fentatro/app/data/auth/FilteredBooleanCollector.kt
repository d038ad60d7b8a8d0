package com.fentatro.app.data.auth

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values to the downstream collector.
internal class FilteredBooleanCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {

    /**
     * False values are dropped here and never reach the downstream collector.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
