/*
 * Holds the stored tone profile id, which defaults to helpful, plus three optional custom tone
 * texts.
 */
package com.fentatro.app.ui.settings

data class ToneSettingsModel(
    val toneProfile: String = ToneProfileHelpful,
    val toneCustomWhoYou: String? = null,
    val toneCustomWhoUser: String? = null,
    val toneCustomHowReply: String? = null,
)
