/*
 * Turns voice descriptors into numbered options for the settings screen and works out which option
 * counts as selected. buildFentatroVoiceOptions reverses the catalog numbering and joins language,
 * connection and quality labels into each option's description. effectiveFentatroVoiceName then
 * resolves a stored name against those options.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.voice.FentatroVoiceDescriptor
import com.fentatro.app.data.voice.normalizedFentatroVoiceName
import com.fentatro.app.data.voice.numberedFentatroVoices

const val AUTOMATIC_VOICE_PREVIEW_KEY: String = "__automatic__"

fun buildFentatroVoiceOptions(voices: Collection<FentatroVoiceDescriptor>): List<FentatroVoiceOption> =
    numberedFentatroVoices(voices).asReversed().mapIndexed { index, numbered ->
        val voice = numbered.descriptor
        // Displayed number counts down as the catalog number rises.
        val number = index + 1
        // Example: the last catalog voice gives number 1 and title "Голос 1".
        FentatroVoiceOption(
            number = number,
            name = voice.name,
            title = "Голос $number",
            description = listOf(
                voiceLanguageLabel(voice.languageTag),
                if (voice.networkConnectionRequired) "Нужен интернет" else "На устройстве",
                when {
                    // A quality of 400 or more gets the high label and 200 or less gets the basic
                    // one, so a quality of 300 gets the ordinary label.
                    voice.quality >= FENTATRO_VOICE_QUALITY_HIGH -> "высокое качество"
                    voice.quality <= FENTATRO_VOICE_QUALITY_LOW -> "базовое качество"
                    else -> "обычное качество"
                },
            ).joinToString(" · "),
            networkConnectionRequired = voice.networkConnectionRequired,
        )
    }

/**
 * When the stored name matches no option, this falls back to the lowest number, which after the
 * reversal is the last catalog voice. It returns null only when options is empty.
 */
fun effectiveFentatroVoiceName(options: Collection<FentatroVoiceOption>, storedName: String?): String? {
    val stored = normalizedFentatroVoiceName(storedName)
    return stored?.takeIf { name -> options.any { option -> option.name == name } }
        ?: options.minByOrNull { option -> option.number }?.name
}

private fun voiceLanguageLabel(languageTag: String): String =
    when (languageTag.replace('_', '-').lowercase()) {
        "ru-ru" -> "Русский (Россия)"
        "ru-by" -> "Русский (Беларусь)"
        "ru-kz" -> "Русский (Казахстан)"
        "ru-ua" -> "Русский (Украина)"
        else -> "Русский"
    }

private const val VOICE_PREVIEW_UTTERANCE_ID = "fentatro-voice-preview"
private const val VOICE_PREVIEW_TIMEOUT_MILLIS = 20_000L
private const val VOICE_CATALOG_TIMEOUT_MILLIS = 12_000L
private const val VOICE_PREVIEW_COPY = "Здравствуйте! Я Ермолай. Буду рад помочь."
private const val FENTATRO_VOICE_QUALITY_LOW = 200
private const val FENTATRO_VOICE_QUALITY_HIGH = 400
