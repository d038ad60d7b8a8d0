/*
 * Gates a save action behind the legacy storage permission. Below Android Q without the write
 * grant, the action is held in Compose state while the system prompt runs, and the result then
 * either invokes it or calls the denial callback. Otherwise it runs immediately.
 */
package com.fentatro.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun rememberMediaSavePermissionGate(
    onDenied: () -> Unit
): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // Read when the result arrives, so the newest denial handler from recomposition runs rather
    // than the first one captured.
    val latestOnDenied = rememberUpdatedState(onDenied)
    // Save action held while the legacy storage permission prompt is shown
    var pendingSave by remember { mutableStateOf<(() -> Unit)?>(null) }
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val save = pendingSave
        // Cleared before acting, so a later result cannot rerun the same save.
        pendingSave = null
        if (granted) {
            save?.invoke()
        } else {
            latestOnDenied.value()
        }
    }
    // Keyed on context and launcher, so the returned lambda stays the same across recompositions.
    return remember(context, requestPermission) {
        { save: () -> Unit ->
            val permissionGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (!requiresLegacyMediaWritePermission(Build.VERSION.SDK_INT, permissionGranted)) {
                save()
            } else {
                pendingSave = save
                requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }
}

/**
 * Example: SDK 28 without the grant returns true, while SDK 29 returns false whatever the grant.
 */
internal fun requiresLegacyMediaWritePermission(
    sdkInt: Int,
    permissionGranted: Boolean
): Boolean = sdkInt < Build.VERSION_CODES.Q && !permissionGranted
