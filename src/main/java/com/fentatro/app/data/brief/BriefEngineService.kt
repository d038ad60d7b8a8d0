/*
 * Builds a brief request from the stored profile, newest memories, accepted integrations and
 * per-block engagement ratios, sends it to the server, and maps the reply into domain cards plus
 * display text. generate checks that the session it started with is still the active one before
 * calling the API, and recordImpression writes its counters only inside that same check. The
 * counters it keeps are what later become the request's engagementWeights. Response mapping first
 * unwraps a brief nested as an object, flattens sectioned cards and drops actions it cannot build.
 * Coroutine cancellation is rethrown while every other failure becomes Result.failure.
 */
package com.fentatro.app.data.brief

import java.util.concurrent.CancellationException
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.BriefActionDto
import com.fentatro.app.data.api.BriefCardDto
import com.fentatro.app.data.api.BriefGenerateRequest
import com.fentatro.app.data.api.BriefOpenLoopRef
import com.fentatro.app.data.api.BriefResponseDto
import com.fentatro.app.data.api.BriefSectionGroupDto
import com.fentatro.app.data.api.EvidenceDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.BriefEngagementEntity
import com.fentatro.app.data.chat.entities.ProfileDao
import com.fentatro.app.data.integrations.IntegrationStatus
import com.fentatro.app.data.loops.BriefLoopRef
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.domain.models.BriefAction
import com.fentatro.app.domain.models.BriefCard
import com.fentatro.app.domain.models.BriefResponse
import com.fentatro.app.domain.models.BriefSection
import com.fentatro.app.domain.models.Evidence
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.firstOrNull
import retrofit2.HttpException

/**
 * Wraps the block's value or exception in a Result, but lets CancellationException escape so
 * coroutine cancellation still propagates.
 */
private inline fun <T> cancellableResult(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (throwable: Throwable) {
    Result.failure(throwable)
}

@Singleton
class BriefEngineService @Inject constructor(
    private val api: ApiService,
    private val profileRepository: ProfileRepository,
    private val memoryRepository: MemoryRepository,
    private val profileDao: ProfileDao,
    private val tokenStore: TokenStore
) {
    /**
     * Used only by normalized to re-parse a brief nested inside the response.
     */
    private val gson = Gson()

    /**
     * A caller-supplied session snapshot takes priority, so a brief started under one account
     * fails instead of being sent after the user switched; with none given, the current session is
     * used.
     */
    suspend fun generate(briefType: String, openLoops: List<BriefLoopRef> = emptyList(), dailyQuestion: String? = null, initiatingSession: AuthSessionSnapshot? = null): Result<GeneratedBrief> = try {
        val authSession = initiatingSession ?: tokenStore.currentSession()
        if (authSession.accessToken.isNullOrBlank()) throw IllegalStateException("No active account")
        // Any result other than true from withMatchingActiveSession means the snapshot is no
        // longer the active session.
        if (tokenStore.withMatchingActiveSession(authSession) { true } != true) throw IllegalStateException("Account changed before generating the brief")
        val authTag = AuthSessionTag(authSession.epoch)
        val profile = profileRepository.getProfile()
        val memories = memoryRepository.load().getOrDefault(emptyList())
        // topFacts holds the eight newest memories by createdAt; integrations and engagement each
        // read only the first emission of their flow, and only suggestions with ACCEPTED status
        // are sent.
        val request = BriefGenerateRequest(
            city = profile.city,
            interests = profile.interests,
            integrations = profileDao.observeSuggestions().firstOrNull().orEmpty().filter { it.status == IntegrationStatus.ACCEPTED }.map { it.integrationKey },
            topFacts = memories.sortedByDescending { it.createdAt }.take(8).map { it.displayText },
            engagementWeights = profileDao.observeEngagement().firstOrNull().orEmpty().associate { it.blockType to it.engagementWeight() },
            briefType = briefType,
            openLoops = openLoops.map { BriefOpenLoopRef(it.id, it.text, it.ageDays, it.stale) },
            dailyQuestion = dailyQuestion
        )
        // Only a plain morning brief with no open loops and no daily question uses the dedicated
        // endpoint, since the extra inputs travel only in the request body.
        val response = if (briefType == "morning" && openLoops.isEmpty() && dailyQuestion == null) {
            try {
                api.generateMorningBrief(authTag)
            } catch (exception: HttpException) {
                // Servers without the morning endpoint get the generic request instead
                if (exception.code() == 404 || exception.code() == 405) api.generateBrief(request, authTag) else throw exception
            }
        } else api.generateBrief(request, authTag)
        Result.success(response.toGeneratedBrief())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Throwable) {
        Result.failure(exception)
    }

    suspend fun today(): Result<GeneratedBrief> = try {
        Result.success(api.getBriefToday().toGeneratedBrief())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Throwable) {
        Result.failure(exception)
    }

    /**
     * An impression of 1000 ms or more counts as a read, anything shorter as a skip; for example
     * 1500 ms adds one to shownCount and readCount, while 999 ms adds one to shownCount and
     * skipCount.
     */
    suspend fun recordImpression(blockType: String, durationMs: Long) {
        val authSession = tokenStore.currentSession()
        if (authSession.accessToken.isNullOrBlank()) throw IllegalStateException("No active account")
        val current = profileDao.getEngagement(blockType) ?: BriefEngagementEntity(blockType = blockType)
        val updated = current.copy(
            shownCount = current.shownCount + 1,
            readCount = current.readCount + if (durationMs >= 1000) 1 else 0,
            skipCount = current.skipCount + if (durationMs < 1000) 1 else 0,
            lastShownAt = Instant.now().toString()
        )
        // The write happens inside the session check, so counters are not stored under an account
        // that replaced the one read at the start.
        if (tokenStore.withMatchingActiveSession(authSession) {
                // An id of 0 marks an entity that has not been stored yet, so it is upserted; a
                // stored row is updated in place.
                if (current.id == 0) profileDao.upsertEngagement(updated) else profileDao.updateEngagement(updated)
                true
            } != true) {
            throw IllegalStateException("Account changed while recording brief engagement")
        }
    }

    /**
     * Read ratio clamped to 0..1; 3 reads out of 4 shows gives 0.75, and zero shows is treated as
     * one, giving 0.0 instead of dividing by zero.
     */
    private fun BriefEngagementEntity.engagementWeight(): Double =
        (readCount.toDouble() / shownCount.coerceAtLeast(1)).coerceIn(0.0, 1.0)

    /**
     * Text falls back in order: the typed message, legacy plain text, then card titles and bodies
     * joined with blank lines. If all of those are blank, a quiet day gets a fixed notice and any
     * other brief gets an empty string. generatedAt is read from the outer response, not the
     * normalized one.
     */
    private fun BriefResponseDto.toGeneratedBrief(): GeneratedBrief {
        val normalized = normalized()
        val typed = normalized.toDomain()
        return GeneratedBrief(
            text = typed.message ?: normalized.legacyBriefText()
                ?: typed.cards.joinToString("\n\n") { card -> listOf(card.title, card.body).filter { it.isNotBlank() }.joinToString("\n") }
                    .ifBlank { if (typed.quietDay) "Сегодня тихо, новостей по твоим темам нет" else "" },
            generatedAt = generatedAtISO ?: generatedAt,
            response = typed
        )
    }

    // A brief nested as a JSON object replaces the outer response
    private fun BriefResponseDto.normalized(): BriefResponseDto {
        val element = brief ?: return this
        if (!element.isJsonObject) return this
        // A parse failure or null result keeps the outer response unchanged.
        return runCatching { gson.fromJson(element, BriefResponseDto::class.java) }.getOrNull() ?: this
    }

    // Older responses carry the brief as plain text
    private fun BriefResponseDto.legacyBriefText(): String? {
        val element = brief ?: return null
        if (!element.isJsonPrimitive) return null
        return runCatching { element.asString }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun BriefResponseDto.toDomain(): BriefResponse = BriefResponse(
        briefId = briefId,
        generatedAtISO = generatedAtISO ?: generatedAt,
        localDate = localDate,
        quietDay = quietDay,
        message = message ?: legacyBriefText(),
        cards = flattenedCards().map { it.toDomain() }
    )

    /**
     * Top-level cards win outright; section groups are read only when there are none, and a card
     * without its own section inherits its group's key.
     */
    private fun BriefResponseDto.flattenedCards(): List<BriefCardDto> {
        val direct = cards.orEmpty()
        if (direct.isNotEmpty()) return direct
        return sections.orEmpty().flatMap { group ->
            group.cards.orEmpty().map { card -> if (card.section.isNullOrBlank()) card.copy(section = group.key) else card }
        }
    }

    /**
     * A missing id gets a random UUID, but actions receive the raw id, so a snooze or done action
     * without its own cardId is dropped when the card had no id.
     */
    private fun BriefCardDto.toDomain(): BriefCard = BriefCard(
        id = id ?: UUID.randomUUID().toString(),
        slotId = slotId,
        section = BriefSection.from(section),
        importance = importance ?: 0,
        title = title.orEmpty(),
        body = body.orEmpty(),
        whyShown = whyShown,
        evidence = evidence.orEmpty().map { it.toDomain() },
        freshness = freshness,
        confidence = confidence,
        actions = actions.orEmpty().mapNotNull { it.toDomain(id) }
    )

    private fun EvidenceDto.toDomain(): Evidence = Evidence(
        type = type.orEmpty(),
        ref = ref.orEmpty(),
        source = source,
        excerpt = excerpt,
        cited = cited.orEmpty(),
        timestampISO = timestampISO,
        confidence = confidence
    )

    /**
     * A missing label is filled from the kind, and an unknown kind yields null either way. Snooze
     * and done need some card id, open_url needs a url, and open_email is always built even when
     * both mail fields are null.
     */
    private fun BriefActionDto.toDomain(fallbackCardId: String?): BriefAction? {
        val actionLabel = label ?: when (kind) {
            "snooze_today" -> "Скрыть сегодня"
            "mark_done" -> "Готово"
            "open_url" -> "Открыть"
            "open_email" -> "Открыть письмо"
            else -> return null
        }
        return when (kind) {
            "snooze_today" -> (cardId ?: fallbackCardId)?.let { BriefAction.SnoozeToday(actionLabel, it) }
            "mark_done" -> (cardId ?: fallbackCardId)?.let { BriefAction.MarkDone(actionLabel, it) }
            "open_url" -> url?.let { BriefAction.OpenUrl(actionLabel, it) }
            "open_email" -> BriefAction.OpenEmail(actionLabel, gmailMsgId, gmailWebUrl)
            else -> null
        }
    }
}
