/*
 * Holds a width per string key alongside one overall maximum width, both in Dp.
 */
package com.fentatro.app.ui

import androidx.compose.ui.unit.Dp

internal data class FlowDockLabelMetrics(
    val widths: Map<String, Dp>,
    val maximumWidth: Dp
)
