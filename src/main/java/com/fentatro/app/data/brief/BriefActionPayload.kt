/*
 * Flat Gson shape of one card action; the kind string decides which other fields matter.
 */
package com.fentatro.app.data.brief

internal data class BriefActionPayload(
    val kind: String? = null,
    val label: String? = null,
    val gmailMsgId: String? = null,
    val gmailWebUrl: String? = null,
    val url: String? = null,
    val cardId: String? = null
)
