/*
 * Reports the session as active on every call, returning true without any check.
 */
package com.fentatro.app.ui.settings

internal class SessionActiveCheck : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = true
}
