/*
 * One coach step is the target it points at plus its title and message text.
 */
package com.fentatro.app.ui.fentatro

data class FentatroCoachStep(
    val target: FentatroCoachTarget,
    val title: String,
    val message: String
)
