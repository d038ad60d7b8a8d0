/*
 * Chooses a Russian voice name from the available descriptors. rankedRussianVoices filters,
 * deduplicates and sorts the voices, and numberedFentatroVoices numbers that order from 1 and
 * keeps positions 7 to 11. resolveFentatroVoiceName tries the stored name within that window, then
 * the last usable numbered voice, then the last usable ranked voice; with requireOnDevice, network
 * voices are skipped at each step.
 */
package com.fentatro.app.data.voice

internal const val FIRST_RETAINED_FENTATRO_VOICE = 7

internal const val LAST_RETAINED_FENTATRO_VOICE = 11

internal const val DEFAULT_FENTATRO_VOICE_LOCALE = "ru-RU"

private const val MAX_FENTATRO_VOICE_NAME_LENGTH = 256

fun resolveFentatroVoiceName(
    voices: Collection<FentatroVoiceDescriptor>,
    preferredName: String?,
    requireOnDevice: Boolean,
): String? {
    val ranked = rankedRussianVoices(voices)
    val numbered = numberedFentatroVoices(ranked)
    val stored = normalizedFentatroVoiceName(preferredName)
    // A stored name outside the numbered window, or a networked one under requireOnDevice, yields
    // null here.
    val selectedStored = stored?.let { name ->
        numbered.firstOrNull { it.descriptor.name == name }
    }?.takeIf { !requireOnDevice || !it.descriptor.networkConnectionRequired }
    return selectedStored?.descriptor?.name
        ?: numbered.lastOrNull { !requireOnDevice || !it.descriptor.networkConnectionRequired }
            ?.descriptor
            ?.name
        ?: ranked.lastOrNull { !requireOnDevice || !it.networkConnectionRequired }?.name
}

/**
 * With 9 ranked voices, only numbers 7, 8 and 9 survive; with 6 or fewer, the result is empty.
 */
fun numberedFentatroVoices(voices: Collection<FentatroVoiceDescriptor>): List<NumberedFentatroVoice> =
    rankedRussianVoices(voices)
        .mapIndexed { index, voice -> NumberedFentatroVoice(index + 1, voice) }
        .filter { it.number in FIRST_RETAINED_FENTATRO_VOICE..LAST_RETAINED_FENTATRO_VOICE }

fun rankedRussianVoices(voices: Collection<FentatroVoiceDescriptor>): List<FentatroVoiceDescriptor> =
    voices.asSequence()
        .filter { it.name.isNotBlank() && it.languageTag.isRussianLanguage() }
        .distinctBy { it.name }
        .sortedWith(
            compareByDescending<FentatroVoiceDescriptor> {
                // True sorts first under compareByDescending, so ru-RU or ru_RU comes before other
                // Russian tags, and on-device voices come before networked ones.
                it.languageTag.replace('_', '-').equals(DEFAULT_FENTATRO_VOICE_LOCALE, ignoreCase = true)
            }.thenBy { it.networkConnectionRequired }
                .thenByDescending { it.quality }
                .thenBy { it.latency }
                .thenBy { it.name },
        )
        .toList()

/**
 * Blank input gives null; longer names are cut to 256 characters.
 */
fun normalizedFentatroVoiceName(value: String?): String? =
    value?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.take(MAX_FENTATRO_VOICE_NAME_LENGTH)

private fun String.isRussianLanguage(): Boolean =
    replace('_', '-')
        .substringBefore('-')
        .equals("ru", ignoreCase = true)
