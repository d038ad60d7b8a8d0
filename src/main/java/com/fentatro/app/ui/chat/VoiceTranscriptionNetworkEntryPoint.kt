/*
 * Hilt entry point on the singleton component that exposes an OkHttpClient and a TokenStore, so
 * code that cannot take constructor injection can fetch them.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.TokenStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface VoiceTranscriptionNetworkEntryPoint {
    fun authenticatedVoiceClient(): OkHttpClient
    fun tokenStore(): TokenStore
}
