/*
 * Lists the three trainer panes; the enum is visible only inside this module.
 */
package com.fentatro.app.ui.learning

internal enum class TrainerPane {
    Overview,
    Review,
    Quiz,
}
