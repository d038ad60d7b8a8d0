/*
 * Separates in-progress, newly finished and failed response progress for session rows.
 */
package com.fentatro.app.ui.sessions

internal enum class SessionResponseProgressKind {
  Active,
  Updated,
  Error,
}
