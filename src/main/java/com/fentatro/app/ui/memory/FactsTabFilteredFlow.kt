/*
 * Wraps a Boolean flow so that collectors receive only its true values: each collect call runs the
 * source once through a FactsTabFilterCollector, and false values are dropped.
 */
package com.fentatro.app.ui.memory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FactsTabFilteredFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FactsTabFilterCollector(collector))
    }
}
