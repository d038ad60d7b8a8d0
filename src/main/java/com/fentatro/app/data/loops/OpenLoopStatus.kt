package com.fentatro.app.data.loops

/** Lifecycle status strings for open loops. */
object OpenLoopStatus {
    /**
     * These strings go into entities as-is; changing one breaks matching earlier rows.
     */
    const val OPEN = "open"
    const val DONE = "done"
    const val DISMISSED = "dismissed"
    const val SNOOZED = "snoozed"
}
