/*
 * Four stages a media generation can report, declared from Checking through Complete.
 */
package com.fentatro.app.ui.chat

enum class MediaGenerationServerStage {
    Checking,
    Queued,
    Rendering,
    Complete
}
