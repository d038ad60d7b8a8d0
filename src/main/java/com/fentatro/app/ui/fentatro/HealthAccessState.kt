/*
 * Enumerates the health data access outcomes the dashboard can show.
 */
package com.fentatro.app.ui.fentatro

enum class HealthAccessState { CHECKING, UNAVAILABLE, NO_PERMISSION, READY }
