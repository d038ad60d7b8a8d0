/*
 * Card model with HubCardDto's fields, plus an isKnownKind flag, and without an expiry field.
 */
package com.fentatro.app.data.hub

data class HubCard(
    val id: String,
    val kind: String,
    val isKnownKind: Boolean,
    val title: String,
    val body: String,
    val source: HubSource,
    val state: String,
    val priority: Int,
    val actions: List<HubAction>,
    val createdAt: String,
)
