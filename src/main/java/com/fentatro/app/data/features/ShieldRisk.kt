/*
 * Four risk levels declared from low to high, with UNKNOWN last, so its ordinal is greater than
 * HIGH's.
 */
package com.fentatro.app.data.features

enum class ShieldRisk {
    LOW,
    CAUTION,
    HIGH,
    UNKNOWN,
}
