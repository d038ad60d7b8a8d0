/*
 * Forwards each Boolean it receives to the wrapped collector unchanged, suspending until that emit
 * returns.
 */
package com.fentatro.app.ui.onboarding

import kotlinx.coroutines.flow.FlowCollector

class BooleanMappingCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        collector.emit(value)
    }
}
