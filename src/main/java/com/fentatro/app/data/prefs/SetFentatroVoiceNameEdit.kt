/*
 * Stores the voice name after normalizedFentatroVoiceName normalizes it.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.fentatro.app.data.voice.normalizedFentatroVoiceName

internal fun MutablePreferences.setFentatroVoiceNameEdit(
    voiceName: String?,
    appPreferences: AppPreferences,
) {
    val normalized = normalizedFentatroVoiceName(voiceName)
    // A null normalized result removes the stored entry instead of saving a value, so readers find
    // the key absent.
    if (normalized == null) {
        remove(appPreferences.fentatroVoiceNameKey)
    } else {
        this[appPreferences.fentatroVoiceNameKey] = normalized
    }
}
