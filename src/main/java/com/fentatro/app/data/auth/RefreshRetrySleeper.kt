package com.fentatro.app.data.auth

/** Suspends between refresh retries. */
fun interface RefreshRetrySleeper {
    /**
     * The delay is in milliseconds. A lambda can stand in wherever a sleeper is expected.
     */
    suspend fun sleep(millis: Long)
}
