package com.fentatro.app.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.fentatro.app.IntentRouter
import com.fentatro.app.MainActivity
import com.fentatro.app.push.NotificationFeedStore

/** Lightweight entry point for widget deep links; routes the action and opens the main screen. */
class WidgetActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val routerAction = widgetRouterAction(
            widgetAction = intent.getStringExtra(WidgetIntentContract.EXTRA_WIDGET_ACTION),
            rawDraft = intent.getStringExtra(WidgetIntentContract.EXTRA_WIDGET_DRAFT)
        ) ?: run {
            finish()
            return
        }
        // Ask the feed to scroll to the brief.
        if (routerAction == IntentRouter.Action.MorningBrief) {
            NotificationFeedStore.requestBriefScroll()
        }
        IntentRouter.emit(routerAction)
        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        )
        // Finishing keeps this pass-through screen off the back stack.
        finish()
    }
}
