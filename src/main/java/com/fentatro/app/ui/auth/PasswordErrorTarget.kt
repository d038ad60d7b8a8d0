/*
 * Three plain constants with no extra data or behaviour.
 */
package com.fentatro.app.ui.auth

enum class PasswordErrorTarget {
    Current,
    New,
    General
}
