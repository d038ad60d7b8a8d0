/*
 * Shows a floating, centered card opened from a widget, in one of two forms chosen by an intent
 * extra: a quick question composer, or a "Today" sheet with a greeting, an unread notification
 * count and shortcut buttons. onCreate inflates the chosen layout, colors it through applyPalette
 * and wires its listeners. onStart then sizes the window: full width minus margins up to a cap,
 * and content height up to the screen height. Every action goes through openAppAction, which
 * starts WidgetActionActivity and then finishes this activity, so the card never stays open behind
 * the app.
 */
package com.fentatro.app.widget

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import com.fentatro.app.R
import com.fentatro.app.push.NotificationFeedStore
import java.time.LocalTime

/**
 * Floating dialog opened from the widgets. It shows either the quick composer
 * or the "Today" sheet, and each action hands off to [WidgetActionActivity].
 */
class WidgetDialogActivity : Activity() {

    /**
     * Re-read from the current intent on each access; a missing extra means the quick composer.
     */
    private val dialogKind: String
        get() = intent.getStringExtra(WidgetIntentContract.EXTRA_DIALOG_KIND)
            ?: WidgetIntentContract.DIALOG_QUICK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ensure the theme's windowBackground doesn't paint a full-screen
        // sheet behind our card — the activity should be a true overlay.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The window resizes when the keyboard opens, so the centered overlay
        // stays centered while the dialog composer grows.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // A tap outside the card finishes the activity.
        setFinishOnTouchOutside(true)
        // Only an exact DIALOG_TODAY match opens the Today sheet; any other value, including an
        // unknown one, gets the quick composer.
        if (dialogKind == WidgetIntentContract.DIALOG_TODAY) {
            showTodayDialog()
        } else {
            showQuickDialog()
        }
    }

    override fun onStart() {
        super.onStart()
        // Example at density 2.0: margin is 48px and the cap is 880px, so a 1080px-wide screen
        // gets 1080 - 96 = 984, clamped to 880. The lower bound of 1 keeps the width positive on
        // very narrow screens.
        val margin = (24f * resources.displayMetrics.density).toInt()
        val maxWidth = (440f * resources.displayMetrics.density).toInt()
        val width = (resources.displayMetrics.widthPixels - margin * 2).coerceAtLeast(1)
            .coerceAtMost(maxWidth)
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        // Center the sheet — wrap-content tall, but cap the height so it
        // never overflows the screen vertically on tall content.
        window.setGravity(android.view.Gravity.CENTER)
        val root = findViewById<ScrollView>(R.id.widget_dialog_root)
        // Deferred with post so the view tree is set up before the manual measure. An exact width
        // with an unspecified height yields the full content height, which is then capped. On a
        // 2400px-tall screen with a 48px margin, the cap is 2304px.
        root.post {
            val maxDialogHeight = (resources.displayMetrics.heightPixels - margin * 2)
                .coerceAtLeast(1)
            root.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(
                    width,
                    android.view.View.MeasureSpec.EXACTLY,
                ),
                android.view.View.MeasureSpec.makeMeasureSpec(
                    0,
                    android.view.View.MeasureSpec.UNSPECIFIED,
                ),
            )
            val desiredHeight = root.measuredHeight
            window.setLayout(
                width,
                minOf(desiredHeight, maxDialogHeight),
            )
        }
    }

    /**
     * applyPalette needs the views of the layout just set, so setContentView must come first.
     */
    private fun showQuickDialog() {
        setContentView(R.layout.widget_dialog_quick)
        applyPalette(
            closeId = R.id.widget_dialog_close,
            inputId = R.id.widget_dialog_question,
            primaryActionId = R.id.widget_dialog_open_chat,
        )

        findViewById<android.view.View>(R.id.widget_dialog_close).setOnClickListener { finish() }

        val input = findViewById<EditText>(R.id.widget_dialog_question)
        findViewById<android.view.View>(R.id.widget_dialog_open_chat).setOnClickListener {
            openChat(input.text?.toString())
        }
        // The keyboard's send key does the same as the button. Returning true consumes only that
        // action; other actions keep their default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                openChat(input.text?.toString())
                true
            } else {
                false
            }
        }
    }

    private fun showTodayDialog() {
        setContentView(R.layout.widget_dialog_today)
        applyPalette(
            closeId = R.id.widget_dialog_today_close,
            inputId = R.id.widget_dialog_today_question,
            primaryActionId = R.id.widget_dialog_today_brief,
            panelIds = intArrayOf(
                R.id.widget_dialog_today_status,
                R.id.widget_dialog_today_notifications,
                R.id.widget_dialog_today_ask,
            ),
        )
        // The feed is loaded before items.value is read, so the count reflects stored
        // notifications rather than a possibly empty initial state.
        NotificationFeedStore.load(applicationContext)
        val unreadCount = NotificationFeedStore.items.value.count { !it.read }
        // The greeting is picked from the current hour, 0 to 23.
        findViewById<TextView>(R.id.widget_dialog_today_greeting).text =
            widgetGreeting(LocalTime.now().hour)
        // unreadCount is passed twice: once to choose the plural form and once as the format
        // argument, so 1 and 3 can read differently.
        findViewById<TextView>(R.id.widget_dialog_today_count).text = resources
            .getQuantityString(
                R.plurals.widget_dialog_today_unread,
                unreadCount,
                unreadCount,
            )

        findViewById<android.view.View>(R.id.widget_dialog_today_close)
            .setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.widget_dialog_today_brief)
            .setOnClickListener { openAppAction(WidgetIntentContract.ACTION_BRIEF) }
        findViewById<android.view.View>(R.id.widget_dialog_today_notifications)
            .setOnClickListener { openAppAction(WidgetIntentContract.ACTION_NOTIFICATIONS) }
        val input = findViewById<EditText>(R.id.widget_dialog_today_question)
        findViewById<android.view.View>(R.id.widget_dialog_today_ask)
            .setOnClickListener { openChat(input.text?.toString()) }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                openChat(input.text?.toString())
                true
            } else {
                false
            }
        }
    }

    /**
     * Shared by both layouts. The root, title and subtitle are found by fixed ids, so every layout
     * must contain them. The close, input and primary-action views vary by layout and are passed
     * in.
     */
    private fun applyPalette(
        closeId: Int,
        inputId: Int,
        primaryActionId: Int,
        panelIds: IntArray = intArrayOf(),
    ) {
        val palette = widgetPalette(applicationContext)

        findViewById<android.view.View>(R.id.widget_dialog_root)
            .setBackgroundResource(palette.backgroundResource)
        findViewById<TextView>(R.id.widget_dialog_title).setTextColor(palette.textColor)
        findViewById<TextView>(R.id.widget_dialog_subtitle).setTextColor(palette.mutedColor)

        val close = findViewById<ImageButton>(closeId)
        close.setBackgroundPreservingPadding(palette.panelResource)
        close.imageTintList = ColorStateList.valueOf(palette.iconColor)

        val input = findViewById<EditText>(inputId)
        // After the background is set, the input gets fixed padding of 14dp horizontally and 4dp
        // vertically, so its text inset does not depend on the panel drawable.
        val horizontalPadding = (14f * input.resources.displayMetrics.density).toInt()
        val verticalPadding = (4f * input.resources.displayMetrics.density).toInt()
        input.setBackgroundResource(palette.panelResource)
        input.setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding,
        )
        input.setTextColor(palette.textColor)
        input.setHintTextColor(palette.mutedColor)

        val primary = findViewById<TextView>(primaryActionId)
        primary.setBackgroundPreservingPadding(palette.accentResource)
        primary.setTextColor(palette.onAccentColor)
        primary.setCompoundDrawableTintList(ColorStateList.valueOf(palette.onAccentColor))

        // Panels that are TextViews also get text and icon tints. Other view types get only the
        // panel background.
        panelIds.forEach { panelId ->
            val panel = findViewById<android.view.View>(panelId)
            panel.setBackgroundPreservingPadding(palette.panelResource)
            if (panel is TextView) {
                panel.setTextColor(palette.textColor)
                panel.setCompoundDrawableTintList(ColorStateList.valueOf(palette.iconColor))
            }
        }
        // Looked up as nullable, so a layout without these views skips them instead of throwing.
        findViewById<TextView?>(R.id.widget_dialog_today_greeting)?.setTextColor(
            palette.textColor,
        )
        findViewById<TextView?>(R.id.widget_dialog_today_count)?.setTextColor(
            palette.mutedColor,
        )
    }

    /**
     * Padding is captured before the background changes because setting a drawable resource can
     * replace the padding with the drawable's own. It is restored as relative padding so start and
     * end stay correct in right-to-left layouts.
     */
    private fun android.view.View.setBackgroundPreservingPadding(resource: Int) {
        val start = paddingStart
        val top = paddingTop
        val end = paddingEnd
        val bottom = paddingBottom
        setBackgroundResource(resource)
        setPaddingRelative(start, top, end, bottom)
    }

    private fun openChat(rawDraft: String?) {
        // Whitespace is trimmed and an empty result becomes null, so "  hi " sends "hi" and "   "
        // sends no draft extra at all.
        val draft = rawDraft?.trim()?.takeIf { it.isNotEmpty() }
        openAppAction(WidgetIntentContract.ACTION_ASK, draft)
    }

    private fun openAppAction(widgetAction: String, draft: String? = null) {
        val intent = Intent(this, WidgetActionActivity::class.java).apply {
            // Each widget target gets its own intent action.
            action = "$packageName.widget.modal.$widgetAction"
            putExtra(WidgetIntentContract.EXTRA_WIDGET_ACTION, widgetAction)
            draft?.let { putExtra(WidgetIntentContract.EXTRA_WIDGET_DRAFT, it) }
            // CLEAR_TOP with SINGLE_TOP reuses an existing WidgetActionActivity at the top of its
            // task, delivering this intent to it instead of stacking a new copy. NEW_TASK lets it
            // join or start the app's task.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
        }
        startActivity(intent)
        // Finishing right after the handoff removes the overlay so it does not reappear when going
        // back.
        finish()
    }
}
