/*
 * Names the two sheen roles, each given its own timing and alpha.
 */
package com.fentatro.app.ui.theme

enum class AmbientSheenRole {
    Navigation,
    Activity,
}
