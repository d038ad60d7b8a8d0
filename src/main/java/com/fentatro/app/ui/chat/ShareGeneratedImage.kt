/*
 * Shares the image at the resolved URL with the private flag, then clears the sharing flag once
 * the share call returns normally.
 */
package com.fentatro.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun shareGeneratedImage(
    context: Context,
    resolvedTransportUrl: MutableState<String>,
    privateImage: Boolean,
    sharing: MutableState<Boolean>
) {
    shareRemoteImage(
        context,
        resolvedTransportUrl.value,
        privateImage
    )
    sharing.value = false
}
