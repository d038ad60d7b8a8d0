/*
 * Holds one state's target scale, plus lift and elevation as dp floats.
 */
package com.fentatro.app.ui.theme

data class LongPressMenuDepthSpec(
    val scale: Float,
    val liftDp: Float,
    val elevationDp: Float,
)
