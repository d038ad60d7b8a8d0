/*
 * Lists the four states an action's feedback can be in.
 */
package com.fentatro.app.ui.components

enum class ActionStateKind {
    Loading,
    Success,
    Error,
    Offline
}
