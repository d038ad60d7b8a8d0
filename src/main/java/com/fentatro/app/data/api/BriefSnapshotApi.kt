/*
 * Retrofit endpoint that POSTs a brief snapshot as the JSON body.
 */
package com.fentatro.app.data.api

import com.fentatro.app.data.auth.AuthSessionTag
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

interface BriefSnapshotApi {
    /**
     * Returns nothing, so success means no exception; the session goes on as a request tag.
     */
    @POST("/api/brief/snapshot")
    suspend fun uploadSnapshot(
        @Body request: BriefSnapshotRequest,
        @Tag session: AuthSessionTag,
    )
}
