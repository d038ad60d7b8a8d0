/*
 * Lists the two behaviors a quick command can have.
 */
package com.fentatro.app.ui.chat

enum class QuickCommandBehavior {
    AutoSend,
    AskFollowUp
}
