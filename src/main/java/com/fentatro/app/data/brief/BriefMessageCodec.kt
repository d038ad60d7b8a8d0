/*
 * Turns a BriefResponse into a storable string, a fixed marker followed by Gson JSON of the
 * payload classes, and reads it back. decode returns null for content without the marker or with
 * JSON that fails to parse, so callers can tell a stored brief from ordinary text. Each action is
 * written with a kind string, and decoding rebuilds the matching variant from that kind.
 */
package com.fentatro.app.data.brief

import com.fentatro.app.domain.models.BriefAction
import com.fentatro.app.domain.models.BriefCard
import com.fentatro.app.domain.models.BriefResponse
import com.fentatro.app.domain.models.BriefSection
import com.fentatro.app.domain.models.Evidence
import com.google.gson.Gson

object BriefMessageCodec {
    private const val MARKER = "FENTATRO_BRIEF_V2:"
    private val gson = Gson()

    fun encode(response: BriefResponse): String = MARKER + gson.toJson(response.toPayload())

    fun decode(content: String): BriefResponse? {
        if (!content.startsWith(MARKER)) return null
        return runCatching {
            gson.fromJson(content.removePrefix(MARKER), BriefPayload::class.java).toDomain()
        }.getOrNull()
    }

    /**
     * True when there are cards or the brief is a quiet day, so an empty quiet-day brief still
     * counts; a null response gives false.
     */
    fun hasCards(response: BriefResponse?): Boolean =
        response?.cards?.isNotEmpty() == true || response?.quietDay == true

    private fun BriefResponse.toPayload(): BriefPayload =
        BriefPayload(briefId, generatedAtISO, localDate, quietDay, message, cards.map { it.toPayload() })

    private fun BriefCard.toPayload(): BriefCardPayload =
        BriefCardPayload(id, slotId, section.raw, importance, title, body, whyShown, evidence.map { it.toPayload() }, freshness, confidence, actions.map { it.toPayload() })

    private fun Evidence.toPayload(): EvidencePayload =
        EvidencePayload(type, ref, source, excerpt, cited, timestampISO, confidence)

    private fun BriefAction.toPayload(): BriefActionPayload = when (this) {
        is BriefAction.OpenEmail -> BriefActionPayload("open_email", label, gmailMsgId, gmailWebUrl)
        is BriefAction.OpenUrl -> BriefActionPayload("open_url", label, url = url)
        is BriefAction.SnoozeToday -> BriefActionPayload("snooze_today", label, cardId = cardId)
        is BriefAction.MarkDone -> BriefActionPayload("mark_done", label, cardId = cardId)
    }

    private fun BriefPayload.toDomain(): BriefResponse =
        BriefResponse(briefId, generatedAtISO, localDate, quietDay, message, cards.orEmpty().map { it.toDomain() })

    /**
     * A missing id becomes an empty string here, unlike the server mapping, which generates a
     * UUID.
     */
    private fun BriefCardPayload.toDomain(): BriefCard =
        BriefCard(
            id = id.orEmpty(),
            slotId = slotId,
            section = BriefSection.from(section),
            importance = importance,
            title = title.orEmpty(),
            body = body.orEmpty(),
            whyShown = whyShown,
            evidence = evidence.orEmpty().map { it.toDomain() },
            freshness = freshness,
            confidence = confidence,
            actions = actions.orEmpty().mapNotNull { it.toDomain(id) }
        )

    private fun EvidencePayload.toDomain(): Evidence =
        Evidence(type.orEmpty(), ref.orEmpty(), source, excerpt, cited.orEmpty(), timestampISO, confidence)

    /**
     * A missing or blank label becomes "Открыть" for every kind. Snooze and done are dropped when
     * neither the action nor the card carries an id, and open_url is dropped without a url.
     */
    private fun BriefActionPayload.toDomain(fallbackCardId: String?): BriefAction? {
        val safeLabel = label.orEmpty().ifBlank { "Открыть" }
        return when (kind) {
            "open_email" -> BriefAction.OpenEmail(safeLabel, gmailMsgId, gmailWebUrl)
            "open_url" -> url?.let { BriefAction.OpenUrl(safeLabel, it) }
            "snooze_today" -> BriefAction.SnoozeToday(safeLabel, cardId ?: fallbackCardId ?: return null)
            "mark_done" -> BriefAction.MarkDone(safeLabel, cardId ?: fallbackCardId ?: return null)
            else -> null
        }
    }
}
