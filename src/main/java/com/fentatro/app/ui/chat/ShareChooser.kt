/*
 * Wraps the given intent in a system share chooser and starts it from the supplied context.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.content.Intent

suspend fun shareChooser(context: Context, intent: Intent) {
    val chooser = Intent.createChooser(intent, "Поделиться")
    // Needed when the context is not an Activity; Android otherwise refuses to start the chooser.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(chooser)
}
