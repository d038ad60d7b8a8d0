/*
 * Lists the surface roles, which ermSurfaceElevation maps to rising elevations from Inset to
 * Dialog.
 */
package com.fentatro.app.ui.theme

enum class ErmSurfaceDepthRole {
    Inset,
    Card,
    Floating,
    Dialog
}
