/*
 * Groups brief cards under an optional key and label; all fields nullable.
 */
package com.fentatro.app.data.api

data class BriefSectionGroupDto(
    val key: String? = null,
    val label: String? = null,
    val cards: List<BriefCardDto>? = null,
)
