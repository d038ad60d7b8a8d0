/*
 * Always returns true, with no check or suspension, so any caller relying on it never sees a
 * mismatch.
 */
package com.fentatro.app.data.media

private suspend fun sessionStillMatches(): Boolean =
    true
