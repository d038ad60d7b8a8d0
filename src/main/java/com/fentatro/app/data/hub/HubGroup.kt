/*
 * A titled group of cards under a key, matching HubGroupDto's shape.
 */
package com.fentatro.app.data.hub

data class HubGroup(val key: String, val title: String, val cards: List<HubCard>)
