/*
 * Group payload whose key and title default to empty strings and whose cards default to none.
 */
package com.fentatro.app.data.hub

data class HubGroupDto(val key: String = "", val title: String = "", val cards: List<HubCardDto> = emptyList())
