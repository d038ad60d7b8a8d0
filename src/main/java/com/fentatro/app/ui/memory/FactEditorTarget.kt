/*
 * Pairs an add or edit mode with an optional fact, null by default.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.MemoryFact

private data class FactEditorTarget(val mode: Mode, val fact: MemoryFact? = null) {
    enum class Mode { Add, Edit }
}
