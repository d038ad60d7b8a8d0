package com.fentatro.app.ui.memory

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are true.
internal class FactsTabFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * A false value returns without emitting, so downstream never sees it.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
