/*
 * Adds no members; it exposes VoiceTranscriptionNetworkEntryPoint's methods under another
 * interface.
 */
package com.fentatro.app.ui.chat;

public interface HiltWrapper_VoiceTranscriptionNetworkEntryPoint extends VoiceTranscriptionNetworkEntryPoint {
}
