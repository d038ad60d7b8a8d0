/*
 * Pairs an integration definition with a plain String status value.
 */
package com.fentatro.app.data.integrations

data class IntegrationSnapshot(
    val definition: IntegrationDefinition,
    val status: String,
)
