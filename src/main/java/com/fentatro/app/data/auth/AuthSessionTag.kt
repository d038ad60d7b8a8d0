/*
 * Identifies a session only by its epoch, so equal epochs give equal tags.
 */
package com.fentatro.app.data.auth

data class AuthSessionTag(val epoch: Long)
