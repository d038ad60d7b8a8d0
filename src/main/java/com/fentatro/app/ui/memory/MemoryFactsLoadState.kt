/*
 * Names four states a memory-facts load can be in: Idle, Loading, Ready and Failed.
 */
package com.fentatro.app.ui.memory

enum class MemoryFactsLoadState {
    Idle,
    Loading,
    Ready,
    Failed,
}
