/*
 * Five plain constants with no data, used as MemoryFactTargetResolution's state.
 */
package com.fentatro.app.ui.memory

internal enum class MemoryFactTargetState { None, Pending, Found, Missing, Failed }
