/*
 * Turns the event stream of one assistant reply into UI state, saved message state and end-of-turn
 * bookkeeping. StreamChunkCollector receives each ChatStreamChunk in emit and dispatches on its
 * type. Text deltas go through the pacer. Media, tool, web, memory and open-loop events update
 * shared Ref cells and the view-model state, then re-save the assistant message. Done and Error
 * end the turn. Done drains the pacer, finalizes any chat feature output, then either reports a
 * failure or commits the final message inside a recovery checkpoint before releasing the send. The
 * Ref cells are shared with whoever built the collector, so values written here stay visible to
 * that code after collection stops.
 */
package com.fentatro.app.ui.chat

import android.util.Log
import com.fentatro.app.analytics.AnalyticsService
import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.api.MEMORY_FILE_NOT_FOUND_ERROR
import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.resolveServerMediaUrl
import com.fentatro.app.data.chat.ChatResponseProgressStage
import com.fentatro.app.data.chat.withoutRenderedGeneratedVideoLink
import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.ChatFeaturePayload
import com.fentatro.app.data.features.ShieldInputKind
import com.fentatro.app.data.features.chatFeaturePlainText
import com.fentatro.app.data.features.finalizeChatFeatureResponse
import com.fentatro.app.data.features.storageValue
import com.fentatro.app.data.learning.toStudyCourseDraft
import com.fentatro.app.domain.models.GeneratedMediaType
import com.fentatro.app.push.ChatBackgroundNotificationOutcome
import com.fentatro.app.ui.components.FlowIconKind
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * FlowCollector for a single assistant message, identified by assistantId. Parameters ending in
 * AtSend and the plain values hold what was true when the user sent the message. The Ref
 * parameters are mutable cells that this collector writes as chunks arrive and that the calling
 * code also holds, such as streamTerminated and pendingMissingDocumentError. Throwing from emit
 * stops the flow, and the code uses that to end the turn when a save finds the session has changed
 * or when a chat feature receives a chunk type it forbids.
 */
internal class StreamChunkCollector(private val viewModel: ChatViewModel, private val assistantId: String, private val textPacer: StreamingTextPacer, private val assistantContent: Ref.ObjectRef<String>, private val streamTerminated: Ref.BooleanRef, private val mediaGenerationFailureReason: Ref.ObjectRef<String?>, private val visibleAssistantContent: Ref.ObjectRef<String?>, private val imageGenerationRequested: Boolean, private val sawMediaGenerationEvent: Ref.BooleanRef, private val assistantImageUrl: Ref.ObjectRef<String?>, private val assistantVideoUrl: Ref.ObjectRef<String?>, private val hasPendingAsyncGen: Ref.BooleanRef, private val isGeneratingMedia: Ref.BooleanRef, private val requestedPlot: MathPlotSpec?, private val chatFeatureAtSend: ChatFeatureKind?, private val currentAttachments: List<ChatAttachment>, private val inlineStudySource: String?, private val shieldInputKindAtSend: ShieldInputKind?, private val assistantChatFeatureKind: Ref.ObjectRef<String?>, private val assistantChatFeatureSafeText: Ref.ObjectRef<String?>, private val assistantChatFeatureInputKind: Ref.ObjectRef<String?>, private val sawNewsDigest: Ref.BooleanRef, private val webEnabledAtSend: Boolean, private val serverSession: String, private val displayText: String, private val composerAtSend: ChatUiState, private val privateModeAtSend: Boolean, private val branchContextAtSend: String?, private val requestSession: AuthSessionSnapshot, private val currentSession: String, private val sawToolCall: Ref.BooleanRef, private val hadVoice: Boolean, private val recoveryAttachments: Ref.ObjectRef<List<ChatAttachment>>, private val privateAttachmentCleanups: List<PrivateAttachmentCleanupPlan>, private val assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>, private val pendingMissingDocumentError: Ref.ObjectRef<ChatStreamChunk.Error?>, private val handledClientToolCallIds: MutableSet<String>, private val generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>, private val mediaPrompt: Ref.ObjectRef<String?>, private val generationAccountHash: String?, private val pendingAsyncGenerations: LinkedHashMap<String, ChatStreamChunk.GenerationJobStarted>, private val streamingRun: StreamingRun, private val now: Long, private val attachments: List<ChatAttachment>, private val privateImageCleanup: PrivateAttachmentCleanupPlan?, private val assistantChatFeatureTransportSensitive: Boolean, private val launchScope: CoroutineScope, private val currentAttachment: ChatAttachment?, private val recoveryAccountHash: String?) : FlowCollector<ChatStreamChunk> {
    // Handles one chunk. Branches that hit a failed save throw ChatSessionChangedDuringSend.
    // Branches for tool, media, web, news, memory and open-loop chunks throw
    // ChatFeatureProtocolViolation when a chat feature was selected at send. The early returns
    // skip the rest of that chunk's handling, not the stream.
    override suspend fun emit(value: ChatStreamChunk) {
        // Recorded before dispatch, so every chunk counts as network activity, including chunks
        // that are ignored further down, such as suggestions during a feature turn or web results
        // when web was off.
        viewModel.streamingCoordinator.recordNetworkProgress(assistantId, observedAtMs = System.currentTimeMillis())
        when (value) {
                                        is ChatStreamChunk.Delta -> {
                                            // The pacer takes the raw delta. Its snapshot's
                                            // receivedText replaces assistantContent instead of
                                            // being appended to it, so the pacer owns the
                                            // accumulated text.
                                            val pacerSnapshot = textPacer.append(value.value)
                                            assistantContent.element = pacerSnapshot.receivedText
                                            // A delta made only of whitespace leaves the progress
                                            // stage as it was. The Typing stage is set only once
                                            // some visible character has arrived.
                                            if (assistantContent.element.isNotBlank()) {
                                                viewModel.updateResponseProgress(assistantId, ChatResponseProgressStage.Typing)
                                            }
                                            // Saves the partial message after every delta with all
                                            // current cells, so the stored message keeps up with
                                            // the stream. A false result means the send no longer
                                            // matches the session.
                                            val saved = viewModel.saveStreamingDelta(
                                                requestSession = requestSession,
                                                privateModeAtSend = privateModeAtSend,
                                                streamingRun = streamingRun,
                                                assistantContent = assistantContent,
                                                assistantId = assistantId,
                                                now = now,
                                                visibleAssistantContent = visibleAssistantContent,
                                                assistantImageUrl = assistantImageUrl,
                                                assistantVideoUrl = assistantVideoUrl,
                                                isGeneratingMedia = isGeneratingMedia,
                                                generatedMediaType = generatedMediaType,
                                                mediaPrompt = mediaPrompt,
                                                assistantMemoryUsed = assistantMemoryUsed,
                                                assistantChatFeatureKind = assistantChatFeatureKind,
                                                assistantChatFeatureSafeText = assistantChatFeatureSafeText,
                                                assistantChatFeatureInputKind = assistantChatFeatureInputKind,
                                                attachments = attachments,
                                                privateImageCleanup = privateImageCleanup,
                                                serverSession = serverSession,
                                                currentSession = currentSession,
                                                displayText = displayText,
                                                assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
                                            )
                                            // Aborts collection, so later chunks from this stream
                                            // are never applied to a session that has changed.
                                            if (!saved) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.Done -> {
                                            // Set first, so the caller sees the stream as
                                            // terminated even if a later step in this branch
                                            // throws.
                                            streamTerminated.element = true
                                            // Health and calendar tool calls that are still
                                            // pending for this message are dropped at stream end,
                                            // the same as in the Error branch.
                                            viewModel.discardHealthToolCalls(assistantId)
                                            viewModel.discardCalendarToolCalls(assistantId)
                                            // drain flushes whatever text the pacer was still
                                            // holding back. Its snapshot gives both the full
                                            // received text and the part already made visible.
                                            val pacerSnapshot = textPacer.drain()
                                            // Combines the received text with the reason from
                                            // MediaGenerationFailed, if one is still set.
                                            // GeneratedImage and GeneratedVideo reset that reason
                                            // to null, so a later successful media result cancels
                                            // it.
                                            assistantContent.element = finalAssistantContentAfterGenerationFailure(
                                                pacerSnapshot.receivedText,
                                                mediaGenerationFailureReason.element,
                                            )
                                            // If the pacer shows nothing visible yet, for example
                                            // when the whole reply arrived in the final flush, the
                                            // visible text falls back to the full final content.
                                            visibleAssistantContent.element = pacerSnapshot.visibleText.ifBlank { assistantContent.element }
                                            viewModel.stopBriefProgress()
                                            // The helper weighs four flags: whether image
                                            // generation was requested, whether any media event
                                            // arrived, and whether an image URL or a video URL
                                            // exists. Only the outcome
                                            // KeepResponseAndShowManualRetryHint acts here. The
                                            // text reply is kept and an error banner asks the user
                                            // to retry by hand.
                                            if (
                                                missingImageGenerationAction(
                                                    imageGenerationRequested,
                                                    sawMediaGenerationEvent.element,
                                                    !assistantImageUrl.element.isNullOrBlank(),
                                                    !assistantVideoUrl.element.isNullOrBlank(),
                                                ) == MissingImageGenerationAction.KeepResponseAndShowManualRetryHint
                                            ) {
                                                // Replaces only the error field on a copy of the
                                                // current state, leaving every other UI field
                                                // untouched.
                                                viewModel._state.value = viewModel._state.value.copy(
                                                    error = "Сервис не запустил генерацию. Повтори запрос вручную.",
                                                )
                                            }
                                            // A queued async job from GenerationJobStarted
                                            // outlives the stream, so its progress indicator
                                            // stays. Without such a job, the media flags and
                                            // progress are cleared at Done.
                                            if (!hasPendingAsyncGen.element) {
                                                isGeneratingMedia.element = false
                                                viewModel.clearMediaGenerationProgress(assistantId)
                                            }
                                            // Runs after the failure-reason merge and before
                                            // feature finalization, so the feature decoder sees
                                            // the content with any plot the request asked for.
                                            // requestedPlot may be null.
                                            assistantContent.element = ensureMathPlotInResponse(assistantContent.element, requestedPlot)
                                            // Feature decoding runs only when a feature was chosen
                                            // at send. Study receives the inline source text only
                                            // when the message had no attachments. With
                                            // attachments, or for any other feature, null is
                                            // passed instead.
                                            val finalized = if (chatFeatureAtSend != null) {
                                                finalizeChatFeatureResponse(
                                                    assistantContent.element,
                                                    chatFeatureAtSend,
                                                    if (chatFeatureAtSend == ChatFeatureKind.Study && currentAttachments.isEmpty()) {
                                                        inlineStudySource
                                                    } else {
                                                        null
                                                    },
                                                    shieldInputKindAtSend,
                                                )
                                            } else {
                                                null
                                            }
                                            // If a feature produced finalized content, that
                                            // replaces the raw text. Otherwise, including the
                                            // no-feature case, the content stays unchanged.
                                            assistantContent.element = finalized?.content ?: assistantContent.element
                                            // decoded is null both when no feature was active and
                                            // when decoding failed. featureFailed separates the
                                            // two cases.
                                            val decoded = finalized?.decoded
                                            // A feature turn whose output could not be decoded
                                            // counts as failed. For example, a Study turn with
                                            // malformed course output gives decoded == null and
                                            // featureFailed == true.
                                            val featureFailed = chatFeatureAtSend != null && decoded == null
                                            // The failure message is picked by feature. Study gets
                                            // its own text and every other feature shares one. The
                                            // message is null when nothing failed.
                                            val featureFailureMessage = if (!featureFailed) {
                                                null
                                            } else if (chatFeatureAtSend == ChatFeatureKind.Study) {
                                                "Не удалось собрать надёжный курс. Попробуйте ещё раз."
                                            } else {
                                                "Не удалось безопасно завершить проверку. Попробуйте ещё раз."
                                            }
                                            // The safe cast gives null when the decoded payload is
                                            // not a Study payload, so a Study turn with an
                                            // unexpected payload type skips course persistence.
                                            val studyPayload = if (chatFeatureAtSend == ChatFeatureKind.Study) {
                                                decoded?.payload as? ChatFeaturePayload.Study
                                            } else {
                                                null
                                            }
                                            // Copies the decoded feature metadata into the cells
                                            // that commitTerminalDone later stores with the
                                            // message. The input kind is kept only for the Shield
                                            // feature.
                                            if (decoded != null) {
                                                assistantChatFeatureKind.element = decoded.kind.storageValue()
                                                assistantChatFeatureSafeText.element = decoded.plainText
                                                assistantChatFeatureInputKind.element = if (decoded.kind == ChatFeatureKind.Shield) {
                                                    shieldInputKindAtSend?.storageValue()
                                                } else {
                                                    null
                                                }
                                            }
                                            // On a failed feature, all three metadata cells are
                                            // cleared, so the stored message is not tagged as a
                                            // feature result.
                                            if (featureFailed) {
                                                assistantChatFeatureKind.element = null
                                                assistantChatFeatureSafeText.element = null
                                                assistantChatFeatureInputKind.element = null
                                            }
                                            // The course is stored with the attachment filename,
                                            // or a fallback title when there is no attachment. The
                                            // payload's originKey is used as the stable key. A
                                            // failure is logged and shown as a banner, but the
                                            // turn still goes on to commit the reply.
                                            if (studyPayload != null) {
                                                runCatching {
                                                    viewModel.studyRepository.ensureChatCourseGraph(
                                                        draft = studyPayload.course.toStudyCourseDraft(
                                                            currentAttachment?.filename ?: "Текст из чата",
                                                        ),
                                                        stableOriginKey = studyPayload.originKey,
                                                        expectedSession = requestSession,
                                                    )
                                                }.onFailure { error ->
                                                    Log.w("ChatViewModel", "Unable to persist chat study course", error)
                                                    // The banner tells the user the course exists but
                                                    // was not saved and can be retried from the
                                                    // start-learning action.
                                                    viewModel._state.value = viewModel._state.value.copy(
                                                        error = "Курс создан, но не сохранился. Нажмите «Начать обучение», чтобы повторить",
                                                    )
                                                }
                                            }
                                            // A turn with no text, no media and no generation in
                                            // progress is treated as a failure. A news digest
                                            // counts as content even when the text is empty,
                                            // because the digest panel is what the user sees.
                                            if (
                                                !hasRenderableAssistantPayload(
                                                    assistantContent.element,
                                                    assistantImageUrl.element,
                                                    assistantVideoUrl.element,
                                                    isGeneratingMedia.element,
                                                    hasPendingAsyncGen.element,
                                                ) &&
                                                !sawNewsDigest.element
                                            ) {
                                                // Uses the same failure routine as the Error branch.
                                                // The turn is marked recoverable unless the feature
                                                // failed, and streamCompleted = true records that
                                                // the server did finish the stream. The message
                                                // falls back to a generic "no reply" text when no
                                                // feature failure message exists.
                                                viewModel.finalizeStreamFailure(
                                                    hasPendingAsyncGen = hasPendingAsyncGen,
                                                    isGeneratingMedia = isGeneratingMedia,
                                                    assistantId = assistantId,
                                                    assistantMemoryUsed = assistantMemoryUsed,
                                                    serverSession = serverSession,
                                                    currentSession = currentSession,
                                                    now = now,
                                                    displayText = displayText,
                                                    requestSession = requestSession,
                                                    privateModeAtSend = privateModeAtSend,
                                                    privateImageCleanup = privateImageCleanup,
                                                    assistantChatFeatureKind = assistantChatFeatureKind,
                                                    assistantChatFeatureInputKind = assistantChatFeatureInputKind,
                                                    attachments = attachments,
                                                    recoveryAccountHash = recoveryAccountHash,
                                                    launchScope = launchScope,
                                                    visibleAssistantContent = visibleAssistantContent,
                                                    chatFeatureAtSend = chatFeatureAtSend,
                                                    assistantContent = assistantContent,
                                                    shieldInputKindAtSend = shieldInputKindAtSend,
                                                    assistantImageUrl = assistantImageUrl,
                                                    assistantVideoUrl = assistantVideoUrl,
                                                    generatedMediaType = generatedMediaType,
                                                    mediaPrompt = mediaPrompt,
                                                    assistantChatFeatureSafeText = assistantChatFeatureSafeText,
                                                    assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
                                                    message = featureFailureMessage
                                                        ?: "Ассистент не получил готовый ответ от сервера. Попробуйте повторить запрос.",
                                                    recoverable = !featureFailed,
                                                    streamCompleted = true,
                                                )
                                                // A failed turn with web enabled marks the web
                                                // search as failed, even if results had arrived
                                                // earlier.
                                                if (webEnabledAtSend) {
                                                    viewModel._state.value = viewModel._state.value.copy(
                                                        webSearchStatus = WebSearchUiStatus.Error,
                                                    )
                                                }
                                                // Leaves emit without the terminal commit, session
                                                // promotion or resume clearing below. Cleanup for
                                                // this path falls to finalizeStreamFailure.
                                                return
                                            }
                                            // The Done chunk may carry a session id assigned by
                                            // the server. Without one, the session the request was
                                            // sent to is kept.
                                            val finalSession = value.sessionId ?: serverSession
                                            // The title comes from the server title when present,
                                            // otherwise from the first 42 characters of the user's
                                            // visible text, together with the agent context at
                                            // send.
                                            val streamTitle = visibleStreamSessionTitle(
                                                value.sessionTitle,
                                                displayText.take(42),
                                                composerAtSend.agentContext,
                                            )
                                            // For feature turns, the preview uses the decoded
                                            // plain text, or text derived from the raw content if
                                            // decoding failed. For normal turns, it uses the
                                            // content with any rendered link to the generated
                                            // video removed.
                                            val plainText = if (chatFeatureAtSend != null) {
                                                decoded?.plainText ?: chatFeaturePlainText(
                                                    assistantContent.element,
                                                    chatFeatureAtSend,
                                                    shieldInputKind = shieldInputKindAtSend,
                                                )
                                            } else {
                                                assistantContent.element.withoutRenderedGeneratedVideoLink(assistantVideoUrl.element)
                                            }
                                            // An empty preview, such as a media-only reply, falls
                                            // back to the user's own text.
                                            val preview = plainText.ifBlank { displayText }
                                            // Set inside the commit when the Done outcome has been stored durably.
                                            val checkpointDurable = Ref.BooleanRef()
                                            // The recovery store wraps the terminal commit in a
                                            // checkpoint for this message. The result is compared
                                            // with true, so a false result, or a null one, counts
                                            // as a failed commit.
                                            val terminalCommitSucceeded = viewModel.pendingChatRecoveryStore.withCheckpointCommit(
                                                assistantId,
                                                privateModeAtSend,
                                            ) {
                                                // Stores the final message together with the
                                                // session's title and preview. It sets
                                                // checkpointDurable when the Done outcome has been
                                                // stored durably.
                                                viewModel.commitTerminalDone(
                                                    checkpointDurable = checkpointDurable,
                                                    assistantContent = assistantContent,
                                                    privateModeAtSend = privateModeAtSend,
                                                    finalSession = finalSession,
                                                    title = streamTitle,
                                                    preview = preview,
                                                    requestSession = requestSession,
                                                    assistantId = assistantId,
                                                    currentSession = currentSession,
                                                    now = now,
                                                    assistantImageUrl = assistantImageUrl,
                                                    assistantVideoUrl = assistantVideoUrl,
                                                    isGeneratingMedia = isGeneratingMedia,
                                                    generatedMediaType = generatedMediaType,
                                                    mediaPrompt = mediaPrompt,
                                                    assistantMemoryUsed = assistantMemoryUsed,
                                                    assistantChatFeatureKind = assistantChatFeatureKind,
                                                    assistantChatFeatureSafeText = assistantChatFeatureSafeText,
                                                    assistantChatFeatureInputKind = assistantChatFeatureInputKind,
                                                    assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
                                                    recoveryAccountHash = recoveryAccountHash,
                                                    launchScope = launchScope,
                                                    visibleAssistantContent = visibleAssistantContent,
                                                    chatFeatureAtSend = chatFeatureAtSend,
                                                    shieldInputKindAtSend = shieldInputKindAtSend,
                                                    attachments = attachments,
                                                    privateImageCleanup = privateImageCleanup,
                                                    serverSession = serverSession,
                                                    displayText = displayText,
                                                )
                                            } == true
                                            // A failed commit ends collection here, so the pacer,
                                            // branch context, recovery checkpoint and background
                                            // lease are not touched by the steps below.
                                            if (!terminalCommitSucceeded) throw ChatSessionChangedDuringSend()
                                            // Cancelled only after the commit, so the pacer keeps
                                            // its text until the final content has been stored.
                                            textPacer.cancel()
                                            // The pending branch context is cleared only when one
                                            // existed at send. The in-memory copy is dropped only
                                            // if clearing succeeded and the screen still shows
                                            // either the send-time session or the final session.
                                            if (branchContextAtSend != null) {
                                                val cleared = viewModel.repository.clearPendingBranchContext(finalSession, requestSession)
                                                if (cleared && viewModel._state.value.sessionId in setOf(currentSession, finalSession)) {
                                                    viewModel.pendingBranchConversationContext = null
                                                }
                                            }
                                            // Private turns skip promotion. Otherwise promotion
                                            // runs only while the active token session still
                                            // matches the one the request was sent with, so a
                                            // switch of account during the stream skips it.
                                            if (!privateModeAtSend) {
                                                viewModel.tokenStore.withMatchingActiveSession(requestSession) {
                                                    viewModel.promoteSessionAfterStreamDone(
                                                        currentSession,
                                                        finalSession,
                                                        serverSession,
                                                        composerAtSend,
                                                    )
                                                }
                                            }
                                            // Counted only on a successful Done, with whether any
                                            // tool call was seen and whether the send included
                                            // voice.
                                            AnalyticsService.trackMessageSent(sawToolCall.element, hadVoice)
                                            // The resume checkpoint is dropped only when the Done
                                            // outcome is durable. Otherwise it is kept, so
                                            // recovery can still rebuild the reply later.
                                            if (checkpointDurable.element) {
                                                viewModel.clearPendingResume(assistantId)
                                            } else {
                                                Log.w("ChatViewModel", "Keeping recovery checkpoint because Done outcome was not durable")
                                            }
                                            // Deletes the durable local copies of the non-image
                                            // recovery attachments. Image attachments are excluded
                                            // by the filter, and nothing is deleted when no URIs
                                            // remain.
                                            recoveryAttachments.element
                                                .filter { attachment -> !attachment.isImage }
                                                .flatMap { attachment -> attachmentDurableLocalUris(attachment) }
                                                .takeIf { it.isNotEmpty() }
                                                ?.let { uris -> deleteChatImageFiles(viewModel.context, uris) }
                                            // Releases the background lease, notifies the user if
                                            // the app is in the background and clears the active
                                            // stream. This runs after the commit, so these steps
                                            // follow a stored result.
                                            viewModel.backgroundExecutionLease.release()
                                            viewModel.notifyReplyIfBackground(finalSession, privateModeAtSend, assistantId, ChatBackgroundNotificationOutcome.Success)
                                            viewModel.streamingCoordinator.clearActive()
                                            // After a feature failure, retryableSend is kept so
                                            // the same send can be repeated. Every other Done
                                            // clears it.
                                            if (!featureFailed) {
                                                viewModel.retryableSend = null
                                            }
                                            // One state copy ends the send. The title changes only
                                            // when the server sent a non-blank title. Tool
                                            // statuses are emptied, so ToolResult chunks arriving
                                            // later find no entry.
                                            viewModel._state.value = viewModel._state.value.copy(
                                                sessionId = finalSession,
                                                title = if (value.sessionTitle.isNullOrBlank()) {
                                                    viewModel._state.value.title
                                                } else {
                                                    streamTitle
                                                },
                                                webSearchStatus = when {
                                                    // With web off the status is Idle. With web on, Done
                                                    // is kept only if a result already set it, and any
                                                    // other status, such as an in-progress search, is
                                                    // reset to Idle.
                                                    !webEnabledAtSend -> WebSearchUiStatus.Idle
                                                    viewModel._state.value.webSearchStatus == WebSearchUiStatus.Done -> WebSearchUiStatus.Done
                                                    else -> WebSearchUiStatus.Idle
                                                },
                                                sending = false,
                                                toolStatuses = emptyMap(),
                                            )
                                            // While an async media job is pending, the response
                                            // progress stays open for that job. Otherwise it
                                            // completes, or fails with the feature's failure
                                            // message if there was one.
                                            if (!hasPendingAsyncGen.element) {
                                                if (featureFailureMessage == null) {
                                                    viewModel.completeResponseProgress(assistantId, finalSession)
                                                } else {
                                                    viewModel.failResponseProgress(assistantId, featureFailureMessage, finalSession)
                                                }
                                            }
                                            // Private attachment cleanups are scheduled only after
                                            // the Done outcome is handled. The Error branch
                                            // schedules them only for non-recoverable errors.
                                            privateAttachmentCleanups.forEach { plan ->
                                                viewModel.schedulePrivateImageCleanup(plan)
                                            }
                                        }
                                        is ChatStreamChunk.Suggestions -> {
                                            // Server-driven follow-ups: replace the default client
                                            // chips with whatever the server proposed for this turn.
                                            if (chatFeatureAtSend == null) {
                                                // Keeps at most six labels. Each chip gets the id
                                                // server_<index> and borrows the icon of the default
                                                // suggestion at the same index, falling back to a
                                                // check icon. For example, eight labels with two
                                                // defaults give six chips, where chips 0 and 1 use
                                                // the default icons and chips 2 to 5 use the check
                                                // icon.
                                                viewModel._state.value = viewModel._state.value.copy(
                                                    suggestions = value.values
                                                        .take(6)
                                                        .mapIndexed { index, label ->
                                                            quickCommand(
                                                                id = "server_$index",
                                                                title = label,
                                                                icon = defaultSuggestions.getOrNull(index)?.icon ?: FlowIconKind.Check,
                                                            )
                                                        },
                                                )
                                            }
                                        }
                                        is ChatStreamChunk.Error -> {
                                            // The stream ends on any error. The flag is set and
                                            // pending health and calendar calls are dropped before
                                            // the error is checked for deferral, so both happen
                                            // even for a deferred error.
                                            streamTerminated.element = true
                                            viewModel.discardHealthToolCalls(assistantId)
                                            viewModel.discardCalendarToolCalls(assistantId)
                                            // Missing-document errors are kept for recovery instead of failing the turn.
                                            val deferForMissingDocument =
                                                value.code.equals(MEMORY_FILE_NOT_FOUND_ERROR, ignoreCase = true) &&
                                                    canRecoverMissingDocumentStreamError(
                                                        value.requestRejectedBeforeStream,
                                                        assistantContent.element.isNotBlank(),
                                                        sawToolCall.element ||
                                                            sawMediaGenerationEvent.element ||
                                                            sawNewsDigest.element ||
                                                            assistantMemoryUsed.element.isNotEmpty() ||
                                                            !assistantImageUrl.element.isNullOrBlank() ||
                                                            !assistantVideoUrl.element.isNullOrBlank() ||
                                                            viewModel._state.value.webSearchStatus == WebSearchUiStatus.Done,
                                                    ) &&
                                                    !privateModeAtSend &&
                                                    recoveryAttachments.element.any { attachment ->
                                                        !attachment.isImage && !attachment.memoryFileId.isNullOrBlank()
                                                    }
                                            // The error is stored in the shared cell and emit
                                            // returns. The pacer is not cancelled and nothing is
                                            // finalized here, leaving the turn open for the
                                            // caller's recovery path.
                                            if (deferForMissingDocument) {
                                                pendingMissingDocumentError.element = value
                                                return
                                            }
                                            // Stops paced output before the failure is recorded,
                                            // so no further text appears after the error.
                                            textPacer.cancel()
                                            // The server's message and its recoverable flag decide
                                            // what the user sees and whether the turn can be
                                            // resumed.
                                            viewModel.finalizeStreamFailure(
                                                hasPendingAsyncGen = hasPendingAsyncGen,
                                                isGeneratingMedia = isGeneratingMedia,
                                                assistantId = assistantId,
                                                assistantMemoryUsed = assistantMemoryUsed,
                                                serverSession = serverSession,
                                                currentSession = currentSession,
                                                now = now,
                                                displayText = displayText,
                                                requestSession = requestSession,
                                                privateModeAtSend = privateModeAtSend,
                                                privateImageCleanup = privateImageCleanup,
                                                assistantChatFeatureKind = assistantChatFeatureKind,
                                                assistantChatFeatureInputKind = assistantChatFeatureInputKind,
                                                attachments = attachments,
                                                recoveryAccountHash = recoveryAccountHash,
                                                launchScope = launchScope,
                                                visibleAssistantContent = visibleAssistantContent,
                                                chatFeatureAtSend = chatFeatureAtSend,
                                                assistantContent = assistantContent,
                                                shieldInputKindAtSend = shieldInputKindAtSend,
                                                assistantImageUrl = assistantImageUrl,
                                                assistantVideoUrl = assistantVideoUrl,
                                                generatedMediaType = generatedMediaType,
                                                mediaPrompt = mediaPrompt,
                                                assistantChatFeatureSafeText = assistantChatFeatureSafeText,
                                                assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
                                                message = value.message,
                                                recoverable = value.recoverable,
                                            )
                                            // Only non-recoverable errors cancel the pending web
                                            // image lookup and schedule the private attachment
                                            // cleanups. A recoverable error leaves both in place.
                                            if (!value.recoverable) {
                                                viewModel.cancelWebImageLookup(assistantId = assistantId)
                                                privateAttachmentCleanups.forEach { plan ->
                                                    viewModel.schedulePrivateImageCleanup(plan)
                                                }
                                            }
                                            // With web enabled, any finalized error marks the web
                                            // search as failed, including errors that arrive after
                                            // results.
                                            if (webEnabledAtSend) {
                                                viewModel._state.value = viewModel._state.value.copy(
                                                    webSearchStatus = WebSearchUiStatus.Error,
                                                )
                                            }
                                        }
                                        is ChatStreamChunk.ToolCall -> {
                                            // Chat feature turns must not contain tool calls.
                                            // Receiving one aborts the whole stream.
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Set before the duplicate check, so even a repeated
                                            // call marks the turn as having used a tool. That flag
                                            // feeds analytics and the missing-document deferral
                                            // check.
                                            sawToolCall.element = true
                                            // add returns false for an id that is already in the
                                            // set, so a tool call repeated by the server is
                                            // counted and handled only once per collector.
                                            val firstCompletion = handledClientToolCallIds.add(value.id)
                                            if (firstCompletion) {
                                                AnalyticsService.trackToolCallUsed(value.name)
                                            }
                                            if (!firstCompletion) return
                                            // A health tool is rejected when the send context and
                                            // the visible user text do not justify it. A rejected
                                            // call never gets a tool status entry.
                                            if (
                                                viewModel.isHealthTool(value.name) &&
                                                !shouldAllowHealthToolForContext(
                                                    context = composerAtSend.agentContext,
                                                    visibleUserText = displayText,
                                                )
                                            ) {
                                                viewModel.rejectIrrelevantHealthToolCall(
                                                    chunk = value,
                                                    serverSession = serverSession,
                                                    assistantId = assistantId,
                                                    requestSession = requestSession,
                                                )
                                                return
                                            }
                                            // Adds a not-done status for this call id, so the UI
                                            // shows the tool as running until a matching
                                            // ToolResult marks it done.
                                            viewModel._state.value = viewModel._state.value.copy(
                                                toolStatuses = viewModel._state.value.toolStatuses + (
                                                    value.id to ToolStatus(
                                                        name = value.name,
                                                        done = false,
                                                    )
                                                    ),
                                            )
                                            // Dispatched by tool family in the order health,
                                            // calendar, reminders. A name that matches none of
                                            // them keeps only its status entry.
                                            when {
                                                viewModel.isHealthTool(value.name) -> viewModel.handleHealthToolCall(
                                                    chunk = value,
                                                    serverSession = serverSession,
                                                    assistantId = assistantId,
                                                    requestSession = requestSession,
                                                )
                                                viewModel.isCalendarTool(value.name) -> viewModel.handleCalendarToolCall(
                                                    chunk = value,
                                                    serverSession = serverSession,
                                                    assistantId = assistantId,
                                                    requestSession = requestSession,
                                                )
                                                viewModel.isRemindersTool(value.name) -> viewModel.handleReminderToolCall(
                                                    chunk = value,
                                                    serverSession = serverSession,
                                                    assistantId = assistantId,
                                                    requestSession = requestSession,
                                                )
                                            }
                                        }
                                        is ChatStreamChunk.MediaGenerationStarted -> {
                                            // Media chunks are forbidden during feature turns,
                                            // just like tool calls.
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Records the media type and prompt and marks
                                            // generation as running, so Done's renderable-payload
                                            // check treats the message as having content.
                                            sawMediaGenerationEvent.element = true
                                            generatedMediaType.element = value.mediaType
                                            mediaPrompt.element = value.prompt
                                            isGeneratingMedia.element = true
                                            // Reports server progress as running in the rendering
                                            // stage, with whatever percent the server sent.
                                            viewModel.updateServerMediaGenerationProgress(
                                                messageId = assistantId,
                                                status = "running",
                                                percent = value.progressPercent,
                                                stage = MediaGenerationServerStage.Rendering,
                                            )
                                            // The message is saved with the generating flag set,
                                            // so a reload shows the placeholder for media in
                                            // progress.
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.MediaGenerationProgress -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            sawMediaGenerationEvent.element = true
                                            // A progress chunk without a media type keeps the type
                                            // from an earlier chunk.
                                            generatedMediaType.element = value.mediaType ?: generatedMediaType.element
                                            isGeneratingMedia.element = true
                                            // Unlike MediaGenerationStarted, the status string is
                                            // passed through as the server sent it.
                                            viewModel.updateServerMediaGenerationProgress(
                                                messageId = assistantId,
                                                status = value.status,
                                                percent = value.progressPercent,
                                                stage = MediaGenerationServerStage.Rendering,
                                            )
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.GeneratedImage -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // An image result clears any earlier failure reason,
                                            // so Done does not merge that reason into the final
                                            // text.
                                            sawMediaGenerationEvent.element = true
                                            mediaGenerationFailureReason.element = null
                                            // The server URL is resolved against the API base.
                                            // Bare relative paths and public HTTPS URLs are both
                                            // accepted.
                                            assistantImageUrl.element = resolveServerMediaUrl(
                                                rawUrl = value.media.url,
                                                apiBaseUrl = "https://chat.example/",
                                                allowBareRelativePath = true,
                                                allowPublicHttps = true,
                                            )
                                            // A message holds one generated medium, so receiving
                                            // an image clears any video URL.
                                            assistantVideoUrl.element = null
                                            generatedMediaType.element = GeneratedMediaType.Image
                                            // Keeps the earlier prompt when the media item carries
                                            // none.
                                            mediaPrompt.element = value.media.prompt ?: mediaPrompt.element
                                            // The generation is finished, so the flag and the
                                            // progress display are cleared before the message is
                                            // saved.
                                            isGeneratingMedia.element = false
                                            viewModel.clearMediaGenerationProgress(assistantId)
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.GeneratedVideo -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Mirrors the image branch with the roles swapped. The
                                            // video URL is set and the image URL cleared.
                                            sawMediaGenerationEvent.element = true
                                            mediaGenerationFailureReason.element = null
                                            assistantVideoUrl.element = resolveServerMediaUrl(
                                                rawUrl = value.media.url,
                                                apiBaseUrl = "https://chat.example/",
                                                allowBareRelativePath = true,
                                                allowPublicHttps = true,
                                            )
                                            assistantImageUrl.element = null
                                            generatedMediaType.element = GeneratedMediaType.Video
                                            mediaPrompt.element = value.media.prompt ?: mediaPrompt.element
                                            isGeneratingMedia.element = false
                                            viewModel.clearMediaGenerationProgress(assistantId)
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.GenerationJobStarted -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // This flag is what makes the Done branch keep the
                                            // media progress and the response progress open after
                                            // the stream ends.
                                            hasPendingAsyncGen.element = true
                                            sawMediaGenerationEvent.element = true
                                            generatedMediaType.element = value.mediaType
                                            isGeneratingMedia.element = true
                                            viewModel.updateServerMediaGenerationProgress(
                                                messageId = assistantId,
                                                status = "pending",
                                                percent = value.progressPercent,
                                                stage = MediaGenerationServerStage.Queued,
                                            )
                                            // The response progress shows creating a video for
                                            // video jobs and creating an image for any other media
                                            // type.
                                            viewModel.updateResponseProgress(
                                                messageId = assistantId,
                                                stage = if (value.mediaType == GeneratedMediaType.Video) {
                                                    ChatResponseProgressStage.CreatingVideo
                                                } else {
                                                    ChatResponseProgressStage.CreatingImage
                                                },
                                            )
                                            // Stores the job so it can be followed after the
                                            // stream ends, keyed to this message and tied to the
                                            // send's session and private-mode setting. A null
                                            // generationAccountHash is passed as an empty string.
                                            val persisted = viewModel.persistPendingGeneration(
                                                jobId = value.jobId,
                                                assistantMessageId = assistantId,
                                                mediaType = value.mediaType,
                                                privateModeAtSend = privateModeAtSend,
                                                generationAccountHash = generationAccountHash ?: "",
                                                sendSessionSnapshot = requestSession,
                                            )
                                            // If the job could not be stored, the flags are reset
                                            // and the generation is marked failed. If even that
                                            // fails, the failure is shown without saving it. The
                                            // exception then aborts the stream.
                                            if (!persisted) {
                                                val failureMessage =
                                                    "Не удалось безопасно сохранить генерацию. Попробуй запустить её ещё раз."
                                                hasPendingAsyncGen.element = false
                                                isGeneratingMedia.element = false
                                                val failed = viewModel.failGeneration(assistantId, failureMessage, requestSession)
                                                if (!failed) {
                                                    viewModel.stopVisibleGenerationWithoutPersistence(assistantId, failureMessage)
                                                }
                                                throw GenerationQueuePersistenceException()
                                            }
                                            // The message is saved before the job is recorded
                                            // locally, so a session change throws before the job
                                            // enters the map.
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                            // Keyed by jobId. A repeated jobId replaces the stored
                                            // chunk but keeps its original insertion position in
                                            // the LinkedHashMap.
                                            pendingAsyncGenerations[value.jobId] = value
                                        }
                                        is ChatStreamChunk.ToolResult -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // A result is applied only when a status for its id
                                            // exists and the send is still active. Results for
                                            // rejected health calls, unknown ids or calls after
                                            // Done cleared the statuses are dropped.
                                            val current = viewModel._state.value.toolStatuses[value.id]
                                            val sendStillActive = viewModel._state.value.sending
                                            if (current != null && sendStillActive) {
                                                // The matching status is marked done with the
                                                // server's summary, and failed is set to false.
                                                viewModel._state.value = viewModel._state.value.copy(
                                                    toolStatuses = viewModel._state.value.toolStatuses + (
                                                        value.id to current.copy(
                                                            done = true,
                                                            summary = value.summary,
                                                            failed = false,
                                                            )
                                                        ),
                                                )
                                            }
                                        }
                                        is ChatStreamChunk.OpenLoop -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Soft threshold: only persist if the model
                                            // itself is reasonably confident.
                                            if (value.confidence >= 0.5) {
                                                // The open loop is recorded against the send-time
                                                // session, and only while the active token session
                                                // still matches the request.
                                                viewModel.tokenStore.withMatchingActiveSession(requestSession) {
                                                    viewModel.recordOpenLoop(value, currentSession, assistantId)
                                                }
                                            }
                                        }
                                        is ChatStreamChunk.WebSearchResult -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Results are ignored when web was off at send. They
                                            // still count as network progress.
                                            if (!webEnabledAtSend) return
                                            // A blank or whitespace-only query falls back to the
                                            // user's visible text, so the panel always has a
                                            // heading query.
                                            val query = value.query.trim().ifBlank { displayText }
                                            val previous = viewModel._state.value.webSearchPanels[assistantId]
                                            // Merges the incoming sources into any panel already
                                            // attached to this message, so several result chunks
                                            // build up one panel.
                                            val merged = mergeServerWebSearchResultPanel(
                                                messageId = assistantId,
                                                panelQuery = query,
                                                incomingSources = value.results,
                                                existingPanel = previous,
                                            )
                                            // update applies the copy atomically against the
                                            // latest state. The panel is stored both as
                                            // lastWebSearch and under this message id.
                                            viewModel._state.update { state ->
                                                state.copy(
                                                    webSearchStatus = WebSearchUiStatus.Done,
                                                    lastWebSearch = merged,
                                                    webSearchPanels = state.webSearchPanels + (assistantId to merged),
                                                )
                                            }
                                            // The merged panel is also persisted for the message.
                                            // Failure means the session changed during the send.
                                            val persisted = viewModel.persistWebSearchPanelForMessage(
                                                messageId = assistantId,
                                                panel = merged,
                                                requestSession = requestSession,
                                                currentSession = currentSession,
                                            )
                                            if (!persisted) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.NewsDigest -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Non-web requests do not render live-news payloads.
                                            if (!webEnabledAtSend) return
                                            // Items are reordered so the hero item comes first,
                                            // then mapped to web sources that carry the publisher,
                                            // publish date and image.
                                            val sources = value.digest.items.withHeroFirst(value.digest.heroIndex)
                                                .map { item ->
                                                    WebSource(
                                                        title = item.title,
                                                        url = item.url,
                                                        snippet = item.summary,
                                                        publisher = item.source,
                                                        publishedAt = item.publishedAt,
                                                        imageUrl = item.imageUrl,
                                                    )
                                                }
                                            // An empty digest is dropped before setting the flag,
                                            // so it cannot make an empty reply pass the renderable
                                            // check at Done.
                                            if (sources.isEmpty()) return
                                            // Lets Done accept a turn whose text is empty, because
                                            // the digest panel is its content.
                                            sawNewsDigest.element = true
                                            val previous = viewModel._state.value.webSearchPanels[assistantId]
                                            // Merges the digest sources into this message's panel.
                                            // When the panel is new, the user's text serves as its
                                            // query.
                                            val merged = mergeNewsDigestWebSearchPanel(
                                                messageId = assistantId,
                                                fallbackQuery = displayText,
                                                digestSources = sources,
                                                existingPanel = previous,
                                            )
                                            // Marks web search as done and stores the merged
                                            // panel, the same as for web results.
                                            viewModel._state.update { state ->
                                                state.copy(
                                                    webSearchStatus = WebSearchUiStatus.Done,
                                                    lastWebSearch = merged,
                                                    webSearchPanels = state.webSearchPanels + (assistantId to merged),
                                                )
                                            }
                                            val persisted = viewModel.persistWebSearchPanelForMessage(
                                                messageId = assistantId,
                                                panel = merged,
                                                requestSession = requestSession,
                                                currentSession = currentSession,
                                            )
                                            // A failed save of the panel aborts the stream like
                                            // the other persistence failures.
                                            if (!persisted) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.MemoryUsed -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Dedup by id while preserving arrival order.
                                            val seen = HashSet<String>()
                                            // Existing facts come first, then the new ones, and
                                            // the first occurrence of each id wins. For example,
                                            // [a, b] plus [b, c] gives [a, b, c].
                                            val merged = (assistantMemoryUsed.element + value.facts).filter { seen.add(it.id) }
                                            assistantMemoryUsed.element = merged
                                            // The deduplicated list is saved with the message at
                                            // once.
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                        }
                                        is ChatStreamChunk.MediaGenerationFailed -> {
                                            if (chatFeatureAtSend != null) {
                                                throw ChatFeatureProtocolViolation()
                                            }
                                            // Counts as a media event, so Done does not also show
                                            // the hint that no generation was started.
                                            sawMediaGenerationEvent.element = true
                                            isGeneratingMedia.element = false
                                            viewModel.clearMediaGenerationProgress(assistantId)
                                            // A blank or whitespace-only server message is
                                            // replaced by a generic retry text.
                                            val reason = value.message.trim().ifBlank {
                                                "Не удалось завершить генерацию. Попробуй ещё раз."
                                            }
                                            // Kept for Done, which merges it into the final
                                            // content unless a later GeneratedImage or
                                            // GeneratedVideo clears it.
                                            mediaGenerationFailureReason.element = reason
                                            // With no text yet, the reason becomes the message
                                            // body. When text already exists, the reason is shown
                                            // as an error banner instead of overwriting the text.
                                            if (assistantContent.element.isBlank()) {
                                                assistantContent.element = reason
                                                visibleAssistantContent.element = reason
                                            } else {
                                                viewModel._state.value = viewModel._state.value.copy(error = reason)
                                            }
                                            // The message is saved with generation stopped and,
                                            // when the content was empty, with the reason as its
                                            // text.
                                            if (!saveAssistantMessage()) throw ChatSessionChangedDuringSend()
                                        }
                                    }
    }

    // Persists the current assistant message state; false means the session changed during the send.
    private suspend fun saveAssistantMessage(): Boolean = viewModel.saveAssistantMessage(
        requestSession = requestSession,
        visibleAssistantContent = visibleAssistantContent,
        chatFeatureAtSend = chatFeatureAtSend,
        assistantContent = assistantContent,
        shieldInputKindAtSend = shieldInputKindAtSend,
        assistantId = assistantId,
        assistantCreatedAt = now,
        assistantImageUrl = assistantImageUrl,
        assistantVideoUrl = assistantVideoUrl,
        isGeneratingMedia = isGeneratingMedia,
        generatedMediaType = generatedMediaType,
        mediaPrompt = mediaPrompt,
        assistantMemoryUsed = assistantMemoryUsed,
        assistantChatFeatureKind = assistantChatFeatureKind,
        assistantChatFeatureSafeText = assistantChatFeatureSafeText,
        assistantChatFeatureInputKind = assistantChatFeatureInputKind,
        attachments = attachments,
        privateImageCleanup = privateImageCleanup,
        serverSession = serverSession,
        currentSession = currentSession,
        displayText = displayText,
        privateMode = privateModeAtSend,
        assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
        keepStreaming = true,
    )
}
