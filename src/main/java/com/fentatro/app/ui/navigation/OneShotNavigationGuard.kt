/*
 * Makes a navigation callback fire at most once: the guard flips an atomic flag on its first call,
 * and the composable keeps one guard across recompositions while running the latest action passed
 * in.
 */
package com.fentatro.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.atomic.AtomicBoolean

class OneShotNavigationGuard {
    private val consumed = AtomicBoolean(false)

    fun runOnce(action: () -> Unit): Boolean {
        // Only the first caller wins the compareAndSet, even across threads; the flag is set
        // before action runs, so a throwing action still counts as used.
        if (!consumed.compareAndSet(false, true)) return false
        action()
        return true
    }
}

@Composable
fun rememberOneShotNavigationAction(action: () -> Unit): () -> Unit {
    val currentAction by rememberUpdatedState(action)
    val guard = remember { OneShotNavigationGuard() }
    // Keyed on the remembered guard, so the returned lambda keeps its identity and reads
    // currentAction only when called.
    return remember(guard) { { guard.runOnce(currentAction) } }
}
