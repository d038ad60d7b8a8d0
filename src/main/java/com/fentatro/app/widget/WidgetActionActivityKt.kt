@file:JvmName("WidgetActionActivityKt")

package com.fentatro.app.widget

import com.fentatro.app.IntentRouter

/** Maps a widget action to a router action; unknown or missing actions give null. */
fun widgetRouterAction(widgetAction: String?, rawDraft: String?): IntentRouter.Action? =
    when (widgetAction) {
        "ask" -> IntentRouter.Action.StartNewChat(
            draft = rawDraft?.trim()?.take(2000)?.takeIf { it.isNotEmpty() },
            composerAction = IntentRouter.ComposerLaunchAction.Focus
        )
        "camera" -> IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Camera)
        "gallery" -> IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Gallery)
        "voice" -> IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Voice)
        "brief" -> IntentRouter.Action.MorningBrief
        "notifications" -> IntentRouter.Action.OpenNotifications
        else -> null
    }
