/*
 * Holds a user's name, city, interests and the on/off state and time text for a morning and an
 * evening brief as one immutable value.
 */
package com.fentatro.app.data.profile

data class UserProfile(
    val name: String,
    val city: String,
    val interests: List<String>,
    val morningBriefEnabled: Boolean,
    val morningBriefTime: String,
    val eveningBriefEnabled: Boolean,
    val eveningBriefTime: String,
) {
    companion object {
        /**
         * Gives blank text, no interests and both briefs off, but still fills each time with a
         * non-empty string.
         */
        fun default() = UserProfile(
            name = "",
            city = "",
            interests = emptyList(),
            morningBriefEnabled = false,
            morningBriefTime = "08:00",
            eveningBriefEnabled = false,
            eveningBriefTime = "21:00",
        )
    }
}
