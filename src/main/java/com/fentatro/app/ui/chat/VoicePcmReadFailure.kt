/*
 * Three kinds of PCM read failure: permission, input/output, and recorder state.
 */
package com.fentatro.app.ui.chat

internal enum class VoicePcmReadFailure {
    Permission,
    InputOutput,
    RecorderState,
}
