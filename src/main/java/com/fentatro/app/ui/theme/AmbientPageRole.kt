/*
 * Four page roles, where declaration order fixes each ordinal, with Fentatro first.
 */
package com.fentatro.app.ui.theme

enum class AmbientPageRole {
    Fentatro,
    Chat,
    More,
    Settings,
}
