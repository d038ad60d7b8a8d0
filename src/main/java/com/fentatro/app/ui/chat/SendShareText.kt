/*
 * Opens the system share chooser with the URL as plain text, returning a failed Result instead of
 * throwing.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.content.Intent

internal fun sendShareText(context: Context, url: String): Result<Unit> = runCatching {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    val chooser = Intent.createChooser(sendIntent, "Поделиться")
    // NEW_TASK lets a non-Activity context start the chooser.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
