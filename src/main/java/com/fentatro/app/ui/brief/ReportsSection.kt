/*
 * Names the two report sections, TODAY and SCHEDULE, in that order.
 */
package com.fentatro.app.ui.brief

enum class ReportsSection {
    TODAY,
    SCHEDULE
}
