/*
 * Supplies the refresh retry pause through coroutine delay, which suspends rather than blocks the
 * thread.
 */
package com.fentatro.app.data.auth

import kotlinx.coroutines.delay

object DelayRefreshRetrySleeper : RefreshRetrySleeper {
    override suspend fun sleep(millis: Long) {
        delay(millis)
    }
}
