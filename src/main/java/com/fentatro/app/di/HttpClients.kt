package com.fentatro.app.di

import com.fentatro.app.BuildConfig
import com.fentatro.app.data.auth.ApiAccessTokenInterceptor
import com.fentatro.app.data.auth.AuthTokenStore
import com.fentatro.app.data.auth.TrustedApiOriginInterceptor
import com.fentatro.app.data.network.StandInRedirectInterceptor
import com.google.gson.Gson
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal fun httpLoggingLevel(isDebug: Boolean): HttpLoggingInterceptor.Level =
    if (isDebug) {
        HttpLoggingInterceptor.Level.BASIC
    } else {
        HttpLoggingInterceptor.Level.NONE
    }

/**
 * The API client: every request is tagged with the current session and gets its token, no
 * request may leave the API origin, and a 401 is answered by one token refresh.
 */
internal fun apiOkHttpClient(
    tokenStore: AuthTokenStore,
    refreshAuthenticator: Authenticator,
): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor(ApiAccessTokenInterceptor(tokenStore, apiBaseUrl()))
    .addInterceptor(TrustedApiOriginInterceptor(tokenStore, apiBaseUrl()))
    .addInterceptor(HttpLoggingInterceptor().apply { level = httpLoggingLevel(BuildConfig.DEBUG) })
    .addInterceptor(StandInRedirectInterceptor)
    .authenticator(StandInRedirectInterceptor.authenticator(refreshAuthenticator))
    .build()

/**
 * Retrofit on the API base URL with Gson bodies.
 */
internal fun apiRetrofit(okHttp: OkHttpClient, gson: Gson): Retrofit = Retrofit.Builder()
    .baseUrl(apiBaseUrl())
    .client(okHttp)
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()
