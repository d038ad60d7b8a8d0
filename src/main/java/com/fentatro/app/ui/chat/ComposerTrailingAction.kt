package com.fentatro.app.ui.chat

/** Action shown at the trailing end of the composer. */
enum class ComposerTrailingAction {
    /**
     * Only one of these values can be chosen for the trailing end at a time.
     */
    Conversation,
    Send,
    Stop,
    Uploading
}
