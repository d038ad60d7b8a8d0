package com.fentatro.app.util

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * 25 MiB, the cap for a file picked for upload or attachment.
 */
const val MAX_PICKED_FILE_BYTES = 26_214_400

/**
 * Reads the whole stream, but throws [FileSizeLimitExceededException] as soon as it holds more
 * than [maxBytes], so an oversized file is never buffered whole.
 */
fun InputStream.readBytesBounded(maxBytes: Int = MAX_PICKED_FILE_BYTES): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Written as a subtraction so that total + read never overflows Int.
        if (total > maxBytes - read) throw FileSizeLimitExceededException()
        output.write(buffer, 0, read)
        total += read
    }
    return output.toByteArray()
}

/**
 * Function form of [InputStream.readBytesBounded] with the default cap, for `use(::readBytesBounded)`.
 */
fun readBytesBounded(input: InputStream): ByteArray = input.readBytesBounded()
