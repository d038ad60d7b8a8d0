package com.fentatro.app.data.api

/**
 * Names the brief tune to undo by the id that BriefTuneLastDto reported.
 */
data class BriefTuneUndoRequest(
    val id: String,
)
