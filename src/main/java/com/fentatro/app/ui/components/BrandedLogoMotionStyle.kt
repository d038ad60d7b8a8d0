/*
 * Two branded logo motion styles: Entrance and Confirmation.
 */
package com.fentatro.app.ui.components

enum class BrandedLogoMotionStyle {
    Entrance,
    Confirmation,
}
