/*
 * Pairs one pending JSON request with a mutable count of callers awaiting it.
 */
package com.fentatro.app.data.media

import com.google.gson.JsonElement
import kotlinx.coroutines.Deferred

internal class ActiveMediaPayloadFlight(
    val request: Deferred<JsonElement>,
    var waiterCount: Int
)
