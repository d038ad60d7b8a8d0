/*
 * Bundles the Gmail items, calendar events and health data that one BriefSnapshotSource collect
 * call returns together.
 */
package com.fentatro.app.domain.brief

import com.fentatro.app.data.api.BriefSnapshotCalendarEvent
import com.fentatro.app.data.api.BriefSnapshotGmailItem
import com.fentatro.app.data.api.BriefSnapshotHealth

data class BriefSnapshotParts(
    val gmail: List<BriefSnapshotGmailItem>,
    val calendar: List<BriefSnapshotCalendarEvent>,
    val health: BriefSnapshotHealth,
)
