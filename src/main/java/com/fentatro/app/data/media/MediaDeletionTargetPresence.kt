/*
 * Marks a deletion target as present, absent, or of unknown presence.
 */
package com.fentatro.app.data.media

enum class MediaDeletionTargetPresence {
    Present,
    Absent,
    Unknown
}
