/*
 * Clamps the user's interface scale choice to 0.90–1.25, with non-finite values becoming 1. The
 * applied scale is that choice multiplied by the 0.95 baseline.
 */
package com.fentatro.app.data.prefs

internal const val INTERFACE_SCALE_BASELINE = 0.95f
internal const val DEFAULT_INTERFACE_SCALE_SELECTION = 1f
internal const val MIN_INTERFACE_SCALE_SELECTION = 0.90f
internal const val MAX_INTERFACE_SCALE_SELECTION = 1.25f

internal fun normalizedInterfaceScaleSelection(scale: Float): Float =
    if (!scale.isFinite()) 1f else scale.coerceIn(
        MIN_INTERFACE_SCALE_SELECTION,
        MAX_INTERFACE_SCALE_SELECTION,
    )

/**
 * For example, a choice of 2.0 is clamped to 1.25 and gives 1.1875.
 */
internal fun effectiveInterfaceScale(selectedScale: Float): Float =
    normalizedInterfaceScaleSelection(selectedScale) * INTERFACE_SCALE_BASELINE
