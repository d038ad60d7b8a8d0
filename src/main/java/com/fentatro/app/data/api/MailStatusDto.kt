/*
 * Mail connection state; built without arguments it is disconnected, with no provider or address.
 */
package com.fentatro.app.data.api

data class MailStatusDto(
    val connected: Boolean = false,
    val provider: String? = null,
    val email: String? = null
)
