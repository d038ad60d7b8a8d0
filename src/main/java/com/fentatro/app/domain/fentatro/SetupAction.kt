/*
 * The setup steps that a checklist item's action can point to.
 */
package com.fentatro.app.domain.fentatro

enum class SetupAction {
    PROFILE,
    ADD_FACTS,
    HEALTH,
    CALENDAR,
    GMAIL,
    MORNING_RHYTHM,
    EVENING_RHYTHM,
    NOTIFICATIONS
}
