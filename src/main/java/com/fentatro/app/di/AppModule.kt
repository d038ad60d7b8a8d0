package com.fentatro.app.di

import com.fentatro.app.data.news.PublicNewsArticleDns
import java.net.Proxy
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal fun httpLoggingLevel(isDebug: Boolean): HttpLoggingInterceptor.Level =
    if (isDebug) {
        HttpLoggingInterceptor.Level.BASIC
    } else {
        HttpLoggingInterceptor.Level.NONE
    }

internal const val DEFAULT_IMAGE_ACCEPT_HEADER =
    "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"

internal fun defaultImageAcceptHeader(existing: String?): String {
    // A null, empty or whitespace-only existing value falls back to the default Accept header.
    return existing?.takeIf { it.isNotBlank() } ?: DEFAULT_IMAGE_ACCEPT_HEADER
}

/**
 * Resolves hosts through PublicNewsArticleDns and ignores any system proxy, so connections go
 * direct.
 */
internal fun OkHttpClient.Builder.withPublicImageNetworkBoundary(): OkHttpClient.Builder =
    dns(PublicNewsArticleDns)
        .proxy(Proxy.NO_PROXY)
