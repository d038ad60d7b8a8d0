/*
 * Immutable pair of primary and secondary x/y positions as Floats.
 */
package com.fentatro.app.ui.theme

data class AmbientPageFlowFrame(
    val primaryXFraction: Float,
    val primaryYFraction: Float,
    val secondaryXFraction: Float,
    val secondaryYFraction: Float,
)
