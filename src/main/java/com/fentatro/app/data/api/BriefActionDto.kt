/*
 * Holds one action's fields, each nullable and defaulting to null, so any may be absent.
 */
package com.fentatro.app.data.api

data class BriefActionDto(
    val kind: String? = null,
    val label: String? = null,
    val gmailMsgId: String? = null,
    val gmailWebUrl: String? = null,
    val url: String? = null,
    val cardId: String? = null,
)
