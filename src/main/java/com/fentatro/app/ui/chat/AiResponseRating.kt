package com.fentatro.app.ui.chat

/**
 * Up/Down rating of an AI response. [code] is the value sent in the rating
 * envelope and feedback category.
 */
enum class AiResponseRating(val code: String) {
    /**
     * Changing a code changes the value sent in the envelope and category.
     */
    Up("up"),
    Down("down")
}
