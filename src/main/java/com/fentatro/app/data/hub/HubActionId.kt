/*
 * Hub action identifiers, each paired with the string used on the wire.
 */
package com.fentatro.app.data.hub

enum class HubActionId(val wireValue: String) {
    OPEN("open"), TO_CHAT("to_chat"), RETRY("retry"), STOP("stop"), ARCHIVE("archive");

    companion object {
        /**
         * Case-sensitive exact match on wireValue, so "Open" or "unknown" give null.
         */
        fun fromWire(value: String): HubActionId? = entries.find { it.wireValue == value }
    }
}
