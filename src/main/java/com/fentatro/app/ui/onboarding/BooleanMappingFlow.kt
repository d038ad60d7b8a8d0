/*
 * Collecting this flow collects the source, routing each value unchanged through
 * BooleanMappingCollector to the caller's collector.
 */
package com.fentatro.app.ui.onboarding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BooleanMappingFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BooleanMappingCollector(collector))
    }
}
