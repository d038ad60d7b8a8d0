/*
 * Pairs a target state with an optional index that defaults to null.
 */
package com.fentatro.app.ui.memory

internal data class MemoryFactTargetResolution(
    val state: MemoryFactTargetState,
    val index: Int? = null
)
