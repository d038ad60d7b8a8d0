/*
 * The two ways the session list can be shown: in a popup or embedded.
 */
package com.fentatro.app.ui.sessions

enum class SessionListPresentation {
    Popup,
    Embedded,
}
