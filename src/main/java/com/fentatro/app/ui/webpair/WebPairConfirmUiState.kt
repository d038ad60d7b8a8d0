/*
 * Screen state: request-in-flight flag plus the result dialog, null when hidden.
 */
package com.fentatro.app.ui.webpair

data class WebPairConfirmUiState(
    val loading: Boolean = false,
    val dialog: WebPairDialog? = null,
)
