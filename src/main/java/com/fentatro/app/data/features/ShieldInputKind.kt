/*
 * Lists three kinds of input: a message, a URL, or a phone number.
 */
package com.fentatro.app.data.features

enum class ShieldInputKind {
    MESSAGE,
    URL,
    PHONE,
}
