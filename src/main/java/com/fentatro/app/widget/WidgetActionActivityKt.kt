@file:JvmName("WidgetActionActivityKt")

package com.fentatro.app.widget

import com.fentatro.app.IntentRouter

/** Maps a widget action to a router action; unknown or missing actions give null. */
fun widgetRouterAction(widgetAction: String?, rawDraft: String?): IntentRouter.Action? =
    when (widgetAction) {
        WidgetIntentContract.ACTION_ASK -> IntentRouter.Action.StartNewChat(
            draft = rawDraft?.trim()?.take(2000)?.takeIf { it.isNotEmpty() },
            composerAction = IntentRouter.ComposerLaunchAction.Focus
        )
        WidgetIntentContract.ACTION_CAMERA -> IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Camera)
        WidgetIntentContract.ACTION_GALLERY -> IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Gallery)
        WidgetIntentContract.ACTION_VOICE -> IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Voice)
        WidgetIntentContract.ACTION_BRIEF -> IntentRouter.Action.MorningBrief
        WidgetIntentContract.ACTION_NOTIFICATIONS -> IntentRouter.Action.OpenNotifications
        else -> null
    }
