/*
 * Five fixed categories that a mail list item carries as its tone.
 */
package com.fentatro.app.ui.chat

enum class MailItemTone {
    SECURITY,
    ACTION,
    PROMOTION,
    UPDATE,
    NORMAL,
}
