/*
 * Converts drag distances into size and width steps, packs half-width cards into rows of one or
 * two, turns a layout into a comma-separated string and back, and reorders widgets. Encoding and
 * decoding both pass the order through normalizeAgentWidgetOrder, so that order always holds each
 * active widget exactly once and never OTHER_SERVICES.
 */
@file:JvmName("AgentDashboardLayoutKt")

package com.fentatro.app.data.prefs

import kotlin.math.roundToInt

/**
 * Because OTHER_SERVICES is left out here, decoding drops it and normalization never emits it.
 */
val activeAgentDashboardWidgets: List<AgentDashboardWidget> =
    AgentDashboardWidget.entries.filterNot { it == AgentDashboardWidget.OTHER_SERVICES }

fun resizeAgentWidgetSize(
    start: AgentWidgetSize,
    verticalDragPx: Float,
    stepPx: Float,
): AgentWidgetSize {
    // A non-finite or non-positive step keeps the start size, which also rules out dividing by
    // zero.
    if (!verticalDragPx.isFinite() || !stepPx.isFinite() || stepPx <= 0f) return start
    // Rounds to the nearest step: 130px with 100px steps gives 1, and 40px gives 0. A negative
    // drag lowers the ordinal, and the clamp stops at the first or last entry.
    val steps = (verticalDragPx / stepPx).roundToInt()
    val targetIndex = (start.ordinal + steps).coerceIn(0, AgentWidgetSize.entries.lastIndex)
    return AgentWidgetSize.entries[targetIndex]
}

fun resizeAgentWidgetWidth(
    start: AgentWidgetWidth,
    horizontalDragPx: Float,
    stepPx: Float,
): AgentWidgetWidth {
    // Same guard and rounding as the vertical resize, applied to widths.
    if (!horizontalDragPx.isFinite() || !stepPx.isFinite() || stepPx <= 0f) return start
    val steps = (horizontalDragPx / stepPx).roundToInt()
    val targetIndex = (start.ordinal + steps).coerceIn(0, AgentWidgetWidth.entries.lastIndex)
    return AgentWidgetWidth.entries[targetIndex]
}

/**
 * Forms adjacent half-width cards into two-column rows.
 *
 * Full-width cards and lone half-width cards remain isolated.
 */
fun packAgentDashboardRows(
    widgets: List<AgentDashboardWidget>,
    widthOf: (AgentDashboardWidget) -> AgentWidgetWidth,
): List<AgentDashboardRow> = buildList {
    // A half-width card waiting for a partner. Example: half A, full B, half C, half D packs into
    // [A], [B], [C, D].
    var pendingHalf: AgentDashboardWidget? = null

    fun flushPending() {
        pendingHalf?.let { add(AgentDashboardRow(listOf(it))) }
        pendingHalf = null
    }

    widgets.forEach { widget ->
        if (widthOf(widget).columnSpan >= 2) {
            // The waiting half goes out first so that rows keep the input order.
            flushPending()
            add(AgentDashboardRow(listOf(widget)))
        } else {
            val previous = pendingHalf
            if (previous == null) {
                pendingHalf = widget
            } else {
                add(AgentDashboardRow(listOf(previous, widget)))
                pendingHalf = null
            }
        }
    }

    // A trailing half-width card with no partner becomes a row of its own.
    flushPending()
}

/**
 * Encodes `widget:size:width:visible`, comma-separated. Three-token
 * `widget:size:visible` layouts remain decodable and receive a full-width default.
 */
fun encodeAgentDashboardLayout(layout: AgentDashboardLayout): String =
    normalizeAgentWidgetOrder(layout.order).joinToString(",") { widget ->
        val visible = if (widget in layout.hidden) '0' else '1'
        "${widget.storageValue}:${layout.sizeOf(widget).storageValue}:${layout.widthOf(widget).storageValue}:$visible"
    }

fun decodeAgentDashboardLayout(value: String?): AgentDashboardLayout {
    // A missing or blank value falls back to the default layout.
    if (value.isNullOrBlank()) return AgentDashboardLayout.default
    val decoded = value.split(',').mapNotNull { token ->
        val parts = token.split(':')
        // Only 3-token and 4-token entries are read; any other count drops that entry.
        if (parts.size !in 3..4) return@mapNotNull null
        // Unknown or inactive widgets are skipped. Later duplicates are removed by distinctBy,
        // which keeps the first.
        val widget = AgentDashboardWidget.fromStorage(parts[0])
            ?.takeIf { it in activeAgentDashboardWidgets }
            ?: return@mapNotNull null
        DecodedAgentDashboardWidget(
            widget = widget,
            size = AgentWidgetSize.fromStorage(parts[1]) ?: AgentWidgetSize.REGULAR,
            width = if (parts.size == 4) {
                AgentWidgetWidth.fromStorage(parts[2]) ?: AgentWidgetWidth.FULL
            } else {
                AgentWidgetWidth.FULL
            },
            visible = parts[if (parts.size == 4) 3 else 2] != "0",
        )
    }.distinctBy { it.widget }
    // When no entry survives, the default layout is used instead.
    if (decoded.isEmpty()) return AgentDashboardLayout.default
    // News missing from a saved layout is added as hidden.
    val present = decoded.mapTo(linkedSetOf()) { it.widget }
    val hidden = decoded.filterNot { it.visible }.mapTo(linkedSetOf()) { it.widget }.also { savedHidden ->
        if (AgentDashboardWidget.NEWS !in present) savedHidden += AgentDashboardWidget.NEWS
    }
    // The size and width maps come from the deduplicated entries, so each widget has one value.
    return AgentDashboardLayout(
        order = normalizeAgentWidgetOrder(present.toList()),
        sizes = decoded.associate { it.widget to it.size },
        widths = decoded.associate { it.widget to it.width },
        hidden = hidden,
    )
}

/**
 * Puts Weather first when the given order lacks it, keeps the active widgets of
 * the given order and appends any active widgets that are missing.
 */
fun normalizeAgentWidgetOrder(order: List<AgentDashboardWidget>): List<AgentDashboardWidget> = buildList {
    // Weather goes to the front only when it is absent; otherwise it keeps its saved position.
    if (AgentDashboardWidget.WEATHER !in order) add(AgentDashboardWidget.WEATHER)
    order.forEach { widget ->
        if (widget in activeAgentDashboardWidgets && widget !in this) add(widget)
    }
    activeAgentDashboardWidgets.forEach { widget -> if (widget !in this) add(widget) }
}

fun moveAgentWidget(
    order: List<AgentDashboardWidget>,
    widget: AgentDashboardWidget,
    direction: Int,
): List<AgentDashboardWidget> {
    if (direction == 0) return normalizeAgentWidgetOrder(order)
    val mutable = normalizeAgentWidgetOrder(order).toMutableList()
    val from = mutable.indexOf(widget)
    // A widget that is not in the normalized order, such as OTHER_SERVICES, leaves the order
    // unchanged.
    if (from < 0) return mutable
    // Only the sign of direction counts, so each call moves the widget by at most one slot.
    val to = (from + direction.sign()).coerceIn(0, mutable.lastIndex)
    if (from != to) mutable.add(to, mutable.removeAt(from))
    return mutable
}

fun moveAgentWidgetAmong(
    order: List<AgentDashboardWidget>,
    widget: AgentDashboardWidget,
    direction: Int,
    movable: Set<AgentDashboardWidget>,
): List<AgentDashboardWidget> {
    val normalized = normalizeAgentWidgetOrder(order)
    // Moves past non-movable widgets. Example: [A, x, B] with movable {A, B} and A moved +1
    // targets B; removing A gives [x, B], the anchor is 1, and A is inserted at 2, giving [x, B,
    // A].
    val movableOrder = normalized.filter { it in movable }
    val from = movableOrder.indexOf(widget)
    if (from < 0 || direction == 0) return normalized
    val to = (from + direction).coerceIn(0, movableOrder.lastIndex)
    if (from == to) return normalized
    val target = movableOrder[to]
    val mutable = normalized.toMutableList()
    mutable.remove(widget)
    val anchor = mutable.indexOf(target)
    mutable.add((if (direction > 0) anchor + 1 else anchor).coerceIn(0, mutable.size), widget)
    return mutable
}

private fun Int.sign(): Int = when {
    this < 0 -> -1
    this > 0 -> 1
    else -> 0
}
