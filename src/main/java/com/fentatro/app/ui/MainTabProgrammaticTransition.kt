/*
 * Enum with two values, None and Direct, for the kind of programmatic main tab transition.
 */
package com.fentatro.app.ui

enum class MainTabProgrammaticTransition {
    None,
    Direct
}
