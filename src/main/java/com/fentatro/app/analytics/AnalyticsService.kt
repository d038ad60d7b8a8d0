/*
 * Exposes a single object of analytics entry points for app lifecycle, identity, onboarding,
 * messaging, voice, tool calls, health sync and tab switches; every function returns Unit and does
 * nothing with its arguments.
 */
package com.fentatro.app.analytics

import android.content.Context

/**
 * Stub de AnalyticsService.
 * Todas las funciones de tracking son no-op vacías.
 */
object AnalyticsService {

    /**
     * The context is ignored, so no call order between configure and the tracking calls is needed.
     */
    fun configure(context: Context) = Unit

    fun identify(userId: String, email: String?) = Unit

    fun resetIdentity() = Unit

    fun trackAppOpened() = Unit

    fun trackAppBackgrounded(sessionDurationSec: Long? = null) = Unit

    fun trackOnboardingStep(step: Int) = Unit

    fun trackOnboardingCompleted() = Unit

    fun trackMessageSent(hasToolCall: Boolean, hasVoice: Boolean) = Unit

    fun trackVoiceInputStarted() = Unit

    fun trackToolCallUsed(toolName: String) = Unit

    fun trackHealthConnectSynced() = Unit

    fun trackTabSwitched(tabName: String) = Unit
}
