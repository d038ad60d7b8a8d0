/*
 * Saves the profile as a tracked action under the key "update-profile". beginAction opens the
 * action, and finishAction or failAction closes it. Both repository calls use one session read
 * from tokenStore.
 */
package com.fentatro.app.ui.memory

suspend fun MemoryViewModel.updateProfileAction(
    name: String,
    city: String,
    interests: List<String>,
    morningEnabled: Boolean,
    morningTime: String,
    eveningEnabled: Boolean,
    eveningTime: String,
) {
    beginAction("update-profile", "Сохраняю профиль") {
        updateProfile(name, city, interests, morningEnabled, morningTime, eveningEnabled, eveningTime)
    }
    // Any exception from either call reaches onFailure, so a seeding failure is reported even
    // after updateProfile has stored the profile.
    runCatching {
        val session = tokenStore.currentSession()
        profileRepository.updateProfile(
            name, city, interests,
            morningEnabled, morningTime, eveningEnabled, eveningTime,
            session,
        )
        // Derive integration suggestions from the saved interests.
        integrationsRepository.seedFromInterests(interests, session)
    }.onSuccess {
        finishAction("update-profile", "Профиль сохранён")
    }.onFailure { error ->
        failAction("update-profile", error, "Не удалось сохранить профиль") {
            updateProfile(name, city, interests, morningEnabled, morningTime, eveningEnabled, eveningTime)
        }
    }
}
