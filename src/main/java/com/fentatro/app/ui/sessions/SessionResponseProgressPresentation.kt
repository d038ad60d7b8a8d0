/*
 * Bundles a progress row's display text with its header activity and kind.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.ui.chat.ChatHeaderActivity

internal data class SessionResponseProgressPresentation(
  val text: String,
  val activity: ChatHeaderActivity,
  val kind: SessionResponseProgressKind,
)
