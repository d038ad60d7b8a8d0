package com.fentatro.app.di

import com.fentatro.app.BuildConfig

/**
 * The one place where the own backend's base URL is chosen. Retrofit, the SSE chat client, the
 * token refresh and the credential interceptors all treat this origin as the trusted API.
 */
internal fun apiBaseUrl(): String = BuildConfig.API_BASE_URL
