/*
 * Validates what may be attached to chat. URLs are trimmed and kept only with an http or https
 * scheme and a host. Documents are classified by their leading bytes, not by name:
 * validatedDocumentMediaType sniffs PDF, an OOXML zip or plain text, then requires the extension
 * to match the sniffed kind and any reported MIME type to be compatible. It returns a canonical
 * media type or throws UnsupportedAttachmentException. The chat MIME list is the document list
 * plus zip and octet-stream, deduplicated.
 */
package com.fentatro.app.ui.chat

import java.io.ByteArrayInputStream
import java.net.URI
import java.util.zip.ZipInputStream
import kotlin.math.min

const val MAX_CHAT_ATTACHMENTS = 8

val supportedDocumentMimeTypes = arrayOf(
    "application/pdf",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "text/plain",
    "text/csv",
    "application/csv",
    "text/comma-separated-values",
    "text/x-csv"
)

/**
 * Zip types are listed because compatibleMimeTypes accepts them for docx, xlsx and pptx, and
 * octet-stream is always tolerated; the content check still decides the kind.
 */
val supportedChatDocumentMimeTypes: Array<String> = (
    supportedDocumentMimeTypes.toList() + listOf(
        "application/zip",
        "application/x-zip-compressed",
        "application/octet-stream"
    )
).distinct().toTypedArray()

const val MAX_ATTACHED_URL_LENGTH = 2048

/**
 * Returns the trimmed URL, or null when it is empty, longer than 2048 chars, has control
 * characters, fails URI parsing or lacks a host; failed require calls are caught by runCatching.
 */
fun normalizedHttpUrl(raw: String): String? = runCatching {
    val value = raw.trim()
    require(value.length in 1..MAX_ATTACHED_URL_LENGTH)
    require(value.none { it.isISOControl() })
    val uri = URI(value)
    when {
        // A relative URI has a null scheme, and the nullable equals then returns false, so it
        // falls through to null.
        uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() -> value
        uri.scheme.equals("http", true) && !uri.host.isNullOrBlank() -> value
        else -> null
    }
}.getOrNull()

fun validatedDocumentMediaType(
    filename: String,
    reportedMimeType: String?,
    bytes: ByteArray
): String {
    // A name without a dot gives an empty extension, which never equals a detected kind.
    val extension = filename.substringAfterLast('.', "").lowercase()
    val detectedKind = when {
        // The marker may start at any offset from 0 to 1024.
        bytes.hasAsciiPrefixWithin("%PDF-", 1024) -> "pdf"
        bytes.isZipContainer() -> openXmlKind(bytes)
        // Text is recognised only when the extension already says txt or csv.
        extension in setOf("txt", "csv") && bytes.looksLikeText() -> extension
        else -> null
    } ?: throw UnsupportedAttachmentException(
        "Формат не поддерживается. Можно прикрепить PDF, DOCX, TXT, XLSX, CSV или PPTX."
    )
    // Example: a real DOCX renamed report.pdf sniffs as docx against extension pdf and is
    // rejected.
    if (extension != detectedKind) {
        throw UnsupportedAttachmentException(
            "Расширение файла не соответствует его содержимому."
        )
    }
    val mediaType = when (detectedKind) {
        "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "csv" -> "text/csv"
        else -> "text/plain"
    }
    // Parameters are stripped, so "Text/CSV; charset=UTF-8" compares as "text/csv".
    val normalizedReported = reportedMimeType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase()
    // A missing, blank or octet-stream report is accepted; any other type must be in the kind's
    // compatible set.
    if (
        !normalizedReported.isNullOrBlank() &&
        normalizedReported != "application/octet-stream" &&
        normalizedReported !in compatibleMimeTypes(detectedKind)
    ) {
        throw UnsupportedAttachmentException("Тип файла не соответствует выбранному документу.")
    }
    return mediaType
}

private fun compatibleMimeTypes(kind: String): Set<String> = when (kind) {
    "pdf" -> setOf("application/pdf")
    "docx" -> setOf(
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/zip",
        "application/x-zip-compressed"
    )
    "xlsx" -> setOf(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/zip",
        "application/x-zip-compressed"
    )
    "pptx" -> setOf(
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/zip",
        "application/x-zip-compressed"
    )
    "csv" -> setOf("text/csv", "application/csv", "text/comma-separated-values", "text/x-csv", "text/plain")
    else -> setOf("text/plain")
}

private fun ByteArray.hasAsciiPrefixWithin(prefix: String, maxOffsetInclusive: Int): Boolean {
    val marker = prefix.encodeToByteArray()
    // The upper bound keeps offset plus index inside the array; an array shorter than the marker
    // gives an empty range and false.
    for (offset in 0..min(size - marker.size, maxOffsetInclusive)) {
        if (marker.indices.all { this[offset + it] == marker[it] }) return true
    }
    return false
}

/**
 * Checks "PK" followed by 3, 5 or 7; the fourth byte is not examined, only required to exist.
 */
private fun ByteArray.isZipContainer(): Boolean = size >= 4 &&
    this[0] == 'P'.code.toByte() &&
    this[1] == 'K'.code.toByte() &&
    listOf(3.toByte(), 5.toByte(), 7.toByte()).contains(this[2])

// Detects the OOXML kind by its marker entry; requires [Content_Types].xml and exactly one kind.
private fun openXmlKind(bytes: ByteArray): String? = runCatching {
    // Any read error on a malformed zip is swallowed by runCatching, giving null and thus the
    // unsupported-format error.
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        var sawContentTypes = false
        val kinds = mutableSetOf<String>()
        while (true) {
            val entry = zip.nextEntry ?: break
            when (entry.name) {
                "[Content_Types].xml" -> sawContentTypes = true
                "word/document.xml" -> kinds += "docx"
                "xl/workbook.xml" -> kinds += "xlsx"
                "ppt/presentation.xml" -> kinds += "pptx"
            }
        }
        // A zip containing both word/document.xml and xl/workbook.xml yields two kinds, so
        // singleOrNull gives null.
        if (sawContentTypes) kinds.singleOrNull() else null
    }
}.getOrNull()

private fun ByteArray.looksLikeText(): Boolean {
    // An empty .txt or .csv therefore passes.
    if (isEmpty()) return true
    val sample = min(size, 8192)
    var controlBytes = 0
    for (index in 0 until sample) {
        val value = this[index].toInt() and 0xff
        if (value == 0) return false
        // Bytes 9 to 13 (tab through carriage return) are allowed; other bytes below 32 count as
        // control.
        if (value < 9 || value in 14..31) controlBytes += 1
    }
    // The integer percentage must be under 2: in an 8192-byte sample, 163 control bytes give 1 and
    // pass, 164 give 2 and fail.
    return controlBytes * 100 / sample < 2
}
