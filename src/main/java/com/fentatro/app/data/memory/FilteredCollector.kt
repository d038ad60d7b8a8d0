package com.fentatro.app.data.memory

import kotlinx.coroutines.flow.FlowCollector

class FilteredCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    // Only true values are passed downstream.
    override suspend fun emit(value: Boolean) {
        // A false emission returns without suspending or calling downstream.
        if (value) downstream.emit(value)
    }
}
