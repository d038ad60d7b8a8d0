package com.fentatro.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun shareVideo(context: Context, url: String, sharing: MutableState<Boolean>) {
    shareRemoteVideo(context, url)
    // Reset only after shareRemoteVideo returns; if it throws, the flag stays true.
    sharing.value = false
}
