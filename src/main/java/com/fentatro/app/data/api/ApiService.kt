/*
 * Declares the Retrofit contract for the app's backend, where each suspend function becomes one
 * HTTP call built from its annotations and parameters. Most calls take an AuthSessionTag through
 * @Tag, which Retrofit attaches to the outgoing OkHttp request keyed by its type, so code in the
 * HTTP client can tell which session a request belongs to. A few calls attach no tag at all. Calls
 * returning a plain type throw on a non-2xx status, while those returning Response hand the status
 * and error body back to the caller. Replies are either typed DTOs or raw JsonElement trees that
 * callers parse themselves.
 */
package com.fentatro.app.data.api

import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.hub.HubActionRequest
import com.fentatro.app.data.hub.HubActionResponseDto
import com.fentatro.app.data.hub.HubFeedDto
import com.fentatro.app.data.hub.HubStateRequest
import com.fentatro.app.data.hub.HubStateResponseDto
import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Tag

interface ApiService {

    @POST("/api/auth/web-pair/confirm")
    suspend fun confirmWebPair(@Body request: WebPairConfirmRequest, @Tag session: AuthSessionTag): WebPairConfirmResponse

    @POST("/api/auth/launch-code")
    suspend fun launchCode(@Tag session: AuthSessionTag): LaunchCodeResponse

    /**
     * No session tag is attached, and the reply is left as an untyped JsonElement.
     */
    @GET("/api/health")
    suspend fun health(): JsonElement

    /**
     * Like the password-reset calls below, login and refresh attach no session tag, so everything
     * they send travels in the body.
     */
    @POST("/api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("/api/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): AuthResponse

    /**
     * With no declared return type the call yields Unit, so the caller learns of failure only
     * through a thrown exception.
     */
    @POST("/api/auth/forgot")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest)

    @POST("/api/auth/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest)

    /**
     * Retrofit percent-encodes the id before placing it in the path, so a job id containing a
     * slash stays a single path segment.
     */
    @GET("/api/gen/job/{id}")
    suspend fun getGenerationJob(@Path("id") id: String, @Tag session: AuthSessionTag): JsonElement

    @POST("/api/brief/generate")
    suspend fun generateBrief(@Body request: BriefGenerateRequest, @Tag session: AuthSessionTag): BriefResponseDto

    @GET("/api/news/fresh")
    suspend fun freshNews(@Tag session: AuthSessionTag): JsonElement

    @POST("/api/chat/tool-result")
    suspend fun postToolResult(@Body request: ClientToolResultRequest, @Tag session: AuthSessionTag)

    @POST("/api/brief/morning")
    suspend fun generateMorningBrief(@Tag session: AuthSessionTag): BriefResponseDto

    /**
     * Neither today's brief nor its audio attaches a session tag.
     */
    @GET("/api/brief/today")
    suspend fun getBriefToday(): BriefResponseDto

    @Streaming
    @GET("/api/brief/today/audio")
    suspend fun getBriefAudio(): Response<ResponseBody>

    @GET("/api/brief/settings")
    suspend fun getBriefSettings(@Tag session: AuthSessionTag): BriefSettingsDto

    @PUT("/api/brief/settings")
    suspend fun saveBriefSettings(@Body request: BriefSettingsDto, @Tag session: AuthSessionTag): BriefSettingsDto

    @GET("/api/brief/tune-last")
    suspend fun lastBriefTune(@Tag session: AuthSessionTag): BriefTuneLastDto

    @POST("/api/brief/tune-undo")
    suspend fun undoBriefTune(@Body request: BriefTuneUndoRequest, @Tag session: AuthSessionTag)

    @GET("/api/files")
    suspend fun listFiles(@Tag session: AuthSessionTag): FilesResponseDto

    /**
     * allMedia and allMediaForSession send the same GET, and only the second one attaches a
     * session tag.
     */
    @GET("/api/media")
    suspend fun allMedia(): JsonElement

    @GET("/api/media")
    suspend fun allMediaForSession(@Tag session: AuthSessionTag): JsonElement

    /**
     * Returning Response<Unit> reports a failed delete as a status code instead of an exception.
     */
    @DELETE("/api/media/{sourceType}/{id}")
    suspend fun deleteMedia(
        @Path("sourceType") sourceType: String,
        @Path("id") id: String,
        @Tag session: AuthSessionTag
    ): Response<Unit>

    @GET("/api/memory/summary")
    suspend fun memorySummary(@Tag session: AuthSessionTag): JsonElement

    @GET("/api/memory/tree")
    suspend fun memoryTree(@Tag session: AuthSessionTag): JsonElement

    /**
     * The empty-map default lets Kotlin callers pass only the session, while the POST still
     * carries a body.
     */
    @POST("/api/memory/tree/build")
    suspend fun buildMemoryTree(@Body body: Map<String, String> = emptyMap(), @Tag session: AuthSessionTag): JsonElement

    @GET("/api/memory/inbox")
    suspend fun memoryInbox(@Tag session: AuthSessionTag): JsonElement

    @POST("/api/memory/inbox/{id}/confirm")
    suspend fun confirmMemoryInbox(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
        @Tag session: AuthSessionTag
    ): JsonElement

    @POST("/api/memory/inbox/{id}/reject")
    suspend fun rejectMemoryInbox(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
        @Tag session: AuthSessionTag
    ): JsonElement

    @POST("/api/memory/inbox/clear")
    suspend fun clearMemoryInbox(@Body body: Map<String, String> = emptyMap(), @Tag session: AuthSessionTag): JsonElement

    @POST("/api/memory/inbox/accept-all")
    suspend fun acceptAllMemoryInbox(@Body body: Map<String, String> = emptyMap(), @Tag session: AuthSessionTag): JsonElement

    @POST("/api/memory/facts")
    suspend fun addMemoryFact(@Body request: CreateMemoryFactRequest, @Tag session: AuthSessionTag): JsonElement

    /**
     * Retrofit drops query parameters whose value is null. For example, memoryFacts(category =
     * "work", session = s) requests /api/memory/facts?category=work. The session must be named
     * because it follows the defaulted parameters.
     */
    @GET("/api/memory/facts")
    suspend fun memoryFacts(
        @Query("status") status: String? = null,
        @Query("category") category: String? = null,
        @Query("q") query: String? = null,
        @Tag session: AuthSessionTag
    ): JsonElement

    @GET("/api/memory/facts/{id}")
    suspend fun getMemoryFact(@Path("id") id: String, @Tag session: AuthSessionTag): JsonElement

    @PATCH("/api/memory/facts/{id}")
    suspend fun updateMemoryFact(
        @Path("id") id: String,
        @Body request: UpdateMemoryFactRequest,
        @Tag session: AuthSessionTag
    ): JsonElement

    @DELETE("/api/memory/facts/{id}")
    suspend fun deleteMemoryFact(@Path("id") id: String, @Tag session: AuthSessionTag)

    @GET("/api/memory/files")
    suspend fun memoryFiles(@Tag session: AuthSessionTag): JsonElement

    /**
     * Sends the same GET as memoryFiles with the same parameters.
     */
    @GET("/api/memory/files")
    suspend fun memoryFilesForSession(@Tag session: AuthSessionTag): JsonElement

    @GET("/api/memory/files/{id}/status")
    suspend fun memoryFileStatus(@Path("id") id: String, @Tag session: AuthSessionTag): JsonElement

    @POST("/api/memory/files/{id}/reindex")
    suspend fun reindexMemoryFile(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
        @Tag session: AuthSessionTag
    ): JsonElement

    @DELETE("/api/memory/files/{id}")
    suspend fun deleteMemoryFile(@Path("id") id: String, @Tag session: AuthSessionTag): JsonElement

    /**
     * Each upload carries the fixed X-Client-Type header and a per-call X-Upload-Request-Id. The
     * "private" flag travels as its own form part next to the file.
     */
    @Multipart
    @Headers("X-Client-Type: web")
    @POST("/api/memory/files/upload")
    suspend fun uploadMemoryFile(
        @Part file: MultipartBody.Part,
        @Part("private") privateSession: RequestBody,
        @Header("X-Upload-Request-Id") uploadRequestId: String,
        @Tag session: AuthSessionTag
    ): JsonElement

    /**
     * Addresses an upload by a request id in its path. Response<Unit> reports an unknown id
     * through its status instead of throwing.
     */
    @DELETE("/api/memory/files/uploads/{requestId}")
    suspend fun cancelMemoryFileUpload(@Path("requestId") requestId: String, @Tag session: AuthSessionTag): Response<Unit>

    /**
     * Hits the same path as memory() below, but attaches no tag and leaves the reply as raw JSON.
     */
    @GET("/api/memory")
    suspend fun memoryRaw(): JsonElement

    @Multipart
    @POST("/api/chat/upload")
    suspend fun upload(@Part file: MultipartBody.Part, @Tag session: AuthSessionTag): UploadResponse

    /**
     * Both methods PATCH /api/settings with a JSON body built by the caller, so only the fields
     * the caller includes are sent. This variant returns Response so the caller can inspect a
     * failure status, while updateSettings throws on one.
     */
    @PATCH("/api/settings")
    suspend fun updateSearchModeSetting(@Body request: okhttp3.RequestBody, @Tag session: AuthSessionTag): Response<ToneSettingsDto>

    @PATCH("/api/settings")
    suspend fun updateSettings(@Body request: okhttp3.RequestBody, @Tag session: AuthSessionTag): ToneSettingsDto

    /**
     * Null limit or offset values are left out of the URL. For example, limit = 20 and offset = 40
     * produce ?limit=20&offset=40.
     */
    @GET("/api/sessions")
    suspend fun managedSessions(@Tag session: AuthSessionTag, @Query("limit") limit: Int? = null, @Query("offset") offset: Int? = null): SessionsResponseDto

    @PATCH("/api/sessions/{id}")
    suspend fun updateSession(@Path("id") sessionId: String, @Body request: SessionUpdateRequest, @Tag session: AuthSessionTag): SuccessResponseDto

    /**
     * Same PATCH as updateSession, but a JSON body built by the caller can carry fields that
     * SessionUpdateRequest does not model, an explicit null among them.
     */
    @PATCH("/api/sessions/{id}")
    suspend fun updateSessionProject(@Path("id") sessionId: String, @Body request: okhttp3.RequestBody, @Tag session: AuthSessionTag): SuccessResponseDto

    @DELETE("/api/sessions/{id}")
    suspend fun deleteSession(@Path("id") sessionId: String, @Tag session: AuthSessionTag): SuccessResponseDto
    /**
     * Reads /api/chat/sessions rather than /api/sessions, yet decodes into the same
     * SessionsResponseDto as managedSessions.
     */
    @GET("/api/chat/sessions")
    suspend fun sessions(@Tag session: AuthSessionTag, @Query("limit") limit: Int? = null, @Query("offset") offset: Int? = null): SessionsResponseDto

    /**
     * Attaches no session tag, and Retrofit URL-encodes the search text.
     */
    @GET("/api/chat/sessions/search")
    suspend fun searchSessions(@Query("q") query: String): SearchResponseDto

    @GET("/api/chat/shared-links")
    suspend fun sharedChatLinks(): JsonElement

    /**
     * Sends an empty JSON map as the body unless the caller supplies one.
     */
    @POST("/api/chat/sessions/{id}/share")
    suspend fun createSharedChatLink(
        @Path("id") sessionId: String,
        @Body body: Map<String, String> = emptyMap(),
        @Tag session: AuthSessionTag
    ): SharedChatLinkDto

    @DELETE("/api/chat/sessions/{id}/share")
    suspend fun revokeSharedChatLink(@Path("id") sessionId: String, @Tag session: AuthSessionTag): Response<Unit>

    /**
     * sinceMs has no default, so callers must pass it explicitly. Passing null omits the since
     * parameter, and Response lets the caller check the status before reading the JSON.
     */
    @GET("/api/chat/sessions/{id}/messages")
    suspend fun sessionMessages(@Path("id") sessionId: String, @Query("since") sinceMs: Long?, @Tag session: AuthSessionTag): Response<JsonElement>

    @GET("/api/memory")
    suspend fun memory(@Tag session: AuthSessionTag): MemoriesResponseDto

    /**
     * Posts the same request type as addMemoryFact, but to /api/memory, and decodes the reply into
     * AddMemoryResponseDto instead of raw JSON.
     */
    @POST("/api/memory")
    suspend fun addMemory(@Body request: CreateMemoryFactRequest, @Tag session: AuthSessionTag): AddMemoryResponseDto

    @POST("/api/memory/{id}/reject")
    suspend fun rejectMemory(@Path("id") id: String, @Tag session: AuthSessionTag): JsonElement

    @POST("/api/memory/{id}/confirm")
    suspend fun confirmMemory(@Path("id") id: String, @Tag session: AuthSessionTag): ConfirmMemoryResponseDto

    @PATCH("/api/memory/{id}")
    suspend fun updateMemory(@Path("id") id: String, @Body request: UpdateMemoryFactRequest, @Tag session: AuthSessionTag): JsonElement

    @DELETE("/api/memory/{id}")
    suspend fun deleteMemory(@Path("id") id: String, @Tag session: AuthSessionTag)

    @GET("/api/settings")
    suspend fun getSettings(@Tag session: AuthSessionTag): ToneSettingsDto

    @GET("/api/reminders")
    suspend fun reminders(): RemindersListResponseDto

    @GET("/api/gmail/status")
    suspend fun gmailStatus(@Tag session: AuthSessionTag): GmailStatusDto

    @GET("/api/mail/yandex/status")
    suspend fun yandexStatus(@Tag session: AuthSessionTag): MailStatusDto

    @HTTP(method = "DELETE", path = "/api/mail/yandex/disconnect")
    suspend fun yandexDisconnect(@Tag session: AuthSessionTag)

    @HTTP(method = "DELETE", path = "/api/gmail/disconnect")
    suspend fun gmailDisconnect(@Tag session: AuthSessionTag)

    @GET("/api/user/profile")
    suspend fun getUserProfile(@Tag session: AuthSessionTag): UserProfileDto

    @PATCH("/api/user/profile")
    suspend fun updateUserProfile(
        @Body request: UpdateUserProfileRequest,
        @Tag session: AuthSessionTag
    ): UserProfileDto

    /**
     * The avatar goes as a single multipart part. Response lets the caller read a rejected
     * upload's status and error body.
     */
    @Multipart
    @POST("/api/user/avatar")
    suspend fun uploadUserAvatar(@Part avatar: MultipartBody.Part, @Tag session: AuthSessionTag): Response<UserProfileDto>

    @DELETE("/api/user/avatar")
    suspend fun deleteUserAvatar(@Tag session: AuthSessionTag): Response<Unit>

    @POST("/api/feedback")
    suspend fun submitFeedback(@Body request: FeedbackRequestDto, @Tag session: AuthSessionTag): FeedbackResponseDto

    /**
     * Sends the same POST as submitFeedback but discards the reply body.
     */
    @POST("/api/feedback")
    suspend fun submitAiResponseRating(@Body request: FeedbackRequestDto, @Tag session: AuthSessionTag)

    /**
     * Returns nothing, so success is simply the absence of an exception.
     */
    @DELETE("/api/settings/data")
    suspend fun deleteAllData(@Tag session: AuthSessionTag)

    @POST("/api/auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest, @Tag session: AuthSessionTag)

    @POST("/api/push/fcm/register")
    suspend fun registerFcm(@Body request: FcmRegisterRequest, @Tag session: AuthSessionTag): FcmRegisterResponse

    @GET("/api/hub/feed")
    suspend fun hubFeed(@Tag session: AuthSessionTag): HubFeedDto

    /**
     * The card id fills the path, and the desired state travels in the body.
     */
    @POST("/api/hub/cards/{id}/state")
    suspend fun hubState(
        @Path("id") cardId: String,
        @Body request: HubStateRequest,
        @Tag session: AuthSessionTag
    ): HubStateResponseDto

    /**
     * Posts an action for the card named in the path and decodes the outcome into
     * HubActionResponseDto.
     */
    @POST("/api/hub/cards/{id}/action")
    suspend fun hubAction(
        @Path("id") cardId: String,
        @Body request: HubActionRequest,
        @Tag session: AuthSessionTag
    ): HubActionResponseDto

}
