/*
 * A flow wrapper whose collection passes only true values from the source flow downstream and
 * drops every false.
 */
package com.fentatro.app.data.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredBooleanFlow(
    private val flow: Flow<Boolean>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(FilteredBooleanCollector(collector))
    }
}
