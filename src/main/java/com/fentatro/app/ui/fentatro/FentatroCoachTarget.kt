/*
 * Lists the three screen targets that a coach step can point at.
 */
package com.fentatro.app.ui.fentatro

enum class FentatroCoachTarget {
    AddWidgets,
    CustomizeWidgets,
    Connections
}
