package com.fentatro.app.ui.onboarding.screens

/** One selectable onboarding interest: a stable key that is saved and the label shown on the chip. */
data class InterestOption(
    val key: String,
    val label: String,
)
