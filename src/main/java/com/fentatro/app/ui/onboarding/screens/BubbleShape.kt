/*
 * Builds a speech-bubble outline: a rounded rectangle filling the given size, plus a small
 * triangular tail that pokes out past the lower-left corner.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Пузырь: все углы скруглены, «хвостик» слева-снизу. */
class BubbleShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The corner radius is a fixed 16 dp converted to pixels, so it stays the same whatever
        // the bubble's size.
        val radius = with(density) { 16.dp.toPx() }
        val path = Path().apply {
            addRoundRect(RoundRect(0f, 0f, size.width, size.height, radius, radius))
            // треугольный «хвостик» от нижнего левого угла
            moveTo(2f, size.height - 4f)
            // The tail tip lies 6 px left of and 4 px below the bounds, so it draws outside the
            // shape's box.
            lineTo(-6f, size.height + 4f)
            lineTo(10f, size.height - 1f)
            close()
        }
        return Outline.Generic(path)
    }
}
