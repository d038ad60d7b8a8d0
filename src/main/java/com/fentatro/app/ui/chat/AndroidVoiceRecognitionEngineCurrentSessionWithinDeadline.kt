/*
 * Fetches the voice engine's current auth session snapshot from its token store.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot

internal suspend fun AndroidVoiceRecognitionEngine.currentSessionFromTokenStore(): AuthSessionSnapshot =
    networkEntryPoint.tokenStore().currentSession()
