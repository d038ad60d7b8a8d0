/*
 * Lists the widget widths, each with a storage key, a fraction of the full width and a grid column
 * span.
 */
package com.fentatro.app.data.prefs

enum class AgentWidgetWidth(val storageValue: String, val fraction: Float, val columnSpan: Int) { COMPACT("compact", .5f, 1), WIDE("wide", .72f, 2), FULL("full", 1f, 2); companion object { fun fromStorage(value: String) = entries.firstOrNull { it.storageValue == value } } }
