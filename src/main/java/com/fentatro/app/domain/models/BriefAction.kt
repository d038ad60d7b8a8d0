/*
 * Describes the actions a brief card can offer; the sealed interface lets a when over them be
 * exhaustive.
 */
package com.fentatro.app.domain.models

sealed interface BriefAction {
    val label: String

    data class MarkDone(override val label: String, val cardId: String) : BriefAction
    data class SnoozeToday(override val label: String, val cardId: String) : BriefAction
    /**
     * Either email reference may be null.
     */
    data class OpenEmail(
        override val label: String,
        val gmailMsgId: String?,
        val gmailWebUrl: String?,
    ) : BriefAction

    data class OpenUrl(override val label: String, val url: String) : BriefAction
}
