package com.fentatro.app.ui.chat

import java.io.IOException

/** Signals that the voice capture session changed. */
internal class VoiceSessionChangedException : IOException("Voice capture session changed")
