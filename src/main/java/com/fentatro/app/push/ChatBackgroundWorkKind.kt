/*
 * Kinds of chat background work, each pairing a string form with a priority that ranks it against
 * the others.
 */
package com.fentatro.app.push

enum class ChatBackgroundWorkKind(
    val wireValue: String,
    internal val priority: Int,
) {
    Response(wireValue = "response", priority = 0),
    Attachment(wireValue = "attachment", priority = 1),
    ImageGeneration(wireValue = "image_generation", priority = 2),
    VideoGeneration(wireValue = "video_generation", priority = 3);

    companion object {
        /**
         * Unknown or null values fall back to Response.
         */
        fun fromWireValue(value: String?): ChatBackgroundWorkKind =
            entries.firstOrNull { it.wireValue == value } ?: Response
    }
}
