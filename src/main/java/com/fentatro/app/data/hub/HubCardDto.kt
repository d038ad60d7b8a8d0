/*
 * Card payload where every field has a default: missing values become empty strings, zero
 * priority, null source and expiry, or no actions.
 */
package com.fentatro.app.data.hub

data class HubCardDto(val id: String = "", val kind: String = "", val title: String = "", val body: String = "", val source: HubSourceDto? = null, val state: String = "", val priority: Int = 0, val actions: List<HubActionDto> = emptyList(), val expires_at: String? = null, val created_at: String = "")
