/*
 * Top-level feed model holding its groups of cards, parallel in shape to HubFeedDto.
 */
package com.fentatro.app.data.hub

data class HubFeed(val groups: List<HubGroup>)
