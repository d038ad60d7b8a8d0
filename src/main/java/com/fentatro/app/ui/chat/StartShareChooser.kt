/*
 * Wraps a prepared share intent in the system chooser and starts it, granting read access to its
 * content URIs.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.content.Intent

internal fun startShareChooser(context: Context, intent: Intent) {
    val chooser = Intent.createChooser(intent, "Поделиться")
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Unlike sendShareText, failures from startActivity are not caught here.
    context.startActivity(chooser)
}
