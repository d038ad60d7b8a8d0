/*
 * One integration: a lookup key plus display title, description and emoji.
 */
package com.fentatro.app.data.integrations

data class IntegrationDefinition(
    val key: String,
    val title: String,
    val description: String,
    val emoji: String
)
