/*
 * Turns a growing reply text into spoken chunks. Each update returns only the text past the
 * already-spoken prefix, up to the last complete sentence, or to the end once the reply is
 * complete. If a later source no longer extends the spoken prefix, the buffer stays silent until
 * reset() is called.
 */
package com.fentatro.app.ui.chat

internal class VoiceReplySpeechBuffer {
    private var spokenSourcePrefix = ""
    private var invalidated = false
    var hasEmittedSpeech = false
        private set

    fun reset() {
        spokenSourcePrefix = ""
        invalidated = false
        hasEmittedSpeech = false
    }

    fun update(source: String, complete: Boolean): List<String> {
        if (invalidated) return emptyList()
        if (!source.startsWith(spokenSourcePrefix)) {
            invalidated = true
            return emptyList()
        }

        val speechEnd = if (complete) {
            source.length
        } else {
            completedVoiceSentencePrefixEnd(source, fromIndex = spokenSourcePrefix.length)
        }
        // Example: the prefix is "Hi. " (4 chars) and the incomplete source is "Hi. Ok". No
        // sentence ends past index 4, so nothing is emitted.
        if (speechEnd <= spokenSourcePrefix.length) return emptyList()

        val spokenText = source.substring(spokenSourcePrefix.length, speechEnd)
        // The prefix advances even if the chunk is dropped below, so blank or marker-only text is
        // never offered again.
        spokenSourcePrefix = source.substring(0, speechEnd)
        val speech = sanitizeVoiceSpeechText(spokenText)
        if (speech.isBlank() || VOICE_NUMBERED_LIST_MARKER_ONLY.matches(speech)) {
            return emptyList()
        }

        hasEmittedSpeech = true
        return listOf(speech)
    }
}
