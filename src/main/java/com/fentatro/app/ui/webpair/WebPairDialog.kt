/*
 * Result dialogs shown after confirming a pairing; Error carries its text.
 */
package com.fentatro.app.ui.webpair

sealed interface WebPairDialog {
    data object Success : WebPairDialog
    data object Expired : WebPairDialog
    data object RateLimited : WebPairDialog
    data class Error(val message: String) : WebPairDialog
}
