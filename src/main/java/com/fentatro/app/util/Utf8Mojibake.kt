package com.fentatro.app.util

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

private val MOJIBAKE_SOURCE_CHARSETS = listOf(Charsets.ISO_8859_1, Charset.forName("windows-1252"))

/**
 * Repairs text whose UTF-8 bytes were decoded as Latin-1 or Windows-1252, e.g. "Ð¾Ñ‚Ñ‡ÐµÑ‚.pdf"
 * back to "отчет.pdf". The text is returned unchanged unless it re-encodes losslessly and those
 * bytes are valid UTF-8 that differs from it; plain ASCII is never touched.
 */
fun String.repairLikelyUtf8Mojibake(): String {
    if (all { it.code < 0x80 }) return this
    for (charset in MOJIBAKE_SOURCE_CHARSETS) {
        val bytes = try {
            charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(this))
        } catch (_: CharacterCodingException) {
            continue
        }
        val repaired = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(bytes)
                .toString()
        } catch (_: CharacterCodingException) {
            continue
        }
        if (repaired != this) return repaired
    }
    return this
}
