package com.fentatro.app.data.loops

/**
 * Lightweight in-memory view of an open loop for the daily Brief, including
 * [ageDays] and whether the loop is [stale].
 */
data class BriefLoopRef(
    val id: Long,
    val text: String,
    val ageDays: Long,
    val stale: Boolean,
)
