/*
 * The four states a media save can report: idle, saving, saved or error.
 */
package com.fentatro.app.ui.chat

enum class ChatMediaSaveState {
  Idle,
  Saving,
  Saved,
  Error,
}
