/*
 * Enumerates the failure kinds a voice recognition attempt can report, ending with a catch-all
 * Unknown.
 */
package com.fentatro.app.ui.chat

enum class VoiceRecognitionError {
  NoSpeech,
  NoMatch,
  Network,
  Audio,
  Server,
  Client,
  Busy,
  PermissionDenied,
  ServiceUnavailable,
  OnDeviceUnavailable,
  TooManyRequests,
  LanguageUnsupported,
  LanguageUnavailable,
  Unknown,
}
