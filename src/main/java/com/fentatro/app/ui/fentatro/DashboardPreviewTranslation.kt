/*
 * Graphics-layer block that moves content by the preview shift, in pixels, without changing its
 * layout.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DashboardPreviewTranslation(
    private val previewShift: DashboardPreviewShift?,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // A null shift sets both axes to zero, so content stays at its laid-out position.
        graphicsLayer.translationX = previewShift?.xPx ?: 0f
        graphicsLayer.translationY = previewShift?.yPx ?: 0f
    }
}
