package com.fentatro.app.ui.fentatro

/** Playback state of the brief audio player. */
enum class BriefAudioState { IDLE, LOADING, PLAYING, PAUSED, ERROR, UNAVAILABLE }
