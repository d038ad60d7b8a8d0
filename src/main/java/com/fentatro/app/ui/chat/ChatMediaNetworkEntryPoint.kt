/*
 * Hilt entry point on the singleton graph, so code without constructor injection can fetch the
 * "imageOkHttp" OkHttpClient and the TokenStore.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.TokenStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import okhttp3.OkHttpClient

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ChatMediaNetworkEntryPoint {
  @Named("imageOkHttp")
  fun authenticatedMediaClient(): OkHttpClient

  fun tokenStore(): TokenStore
}
