/*
 * Two recognition backends: on-device or standard.
 */
package com.fentatro.app.ui.chat

enum class VoicePlatformBackend {
    OnDevice,
    Standard,
}
