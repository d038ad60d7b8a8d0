/*
 * Enumerates the two states an embedded status block can show.
 */
package com.fentatro.app.ui.components

enum class EmbeddedStateKind {
    Loading,
    Error,
}
