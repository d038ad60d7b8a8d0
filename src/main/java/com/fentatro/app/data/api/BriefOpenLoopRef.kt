/*
 * Carries one open loop's id, text, age in days and stale flag.
 */
package com.fentatro.app.data.api

data class BriefOpenLoopRef(
    val id: Long,
    val text: String,
    val ageDays: Long,
    val stale: Boolean,
)
