/*
 * Holds shared animation durations in milliseconds and two cubic-bezier easings. The lower-case
 * members alias those same values, and the JvmField ones are exposed as static fields for Java
 * callers.
 */
package com.fentatro.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

object FentatroMotion {
    const val TouchMillis = 90
    const val StateMillis = 180
    const val SheetMillis = 280

    val StandardEasing = CubicBezierEasing(0.20f, 0.00f, 0.00f, 1.00f)
    val ExitEasing = CubicBezierEasing(0.40f, 0.00f, 1.00f, 1.00f)

    const val DurationShort = StateMillis
    @JvmField val standardEasing = StandardEasing
    @JvmField val exitEasing = ExitEasing
    @JvmField val accelerateEasing = ExitEasing
}
