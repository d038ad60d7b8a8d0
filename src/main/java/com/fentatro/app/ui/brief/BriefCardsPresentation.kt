/*
 * Two plain constants, EMBEDDED and REPORTS, with no other members.
 */
package com.fentatro.app.ui.brief

enum class BriefCardsPresentation {
    EMBEDDED,
    REPORTS
}
