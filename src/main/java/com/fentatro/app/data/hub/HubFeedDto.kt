/*
 * The groups parameter has a default, so HubFeedDto() builds a feed with no groups.
 */
package com.fentatro.app.data.hub

data class HubFeedDto(val groups: List<HubGroupDto> = emptyList())
