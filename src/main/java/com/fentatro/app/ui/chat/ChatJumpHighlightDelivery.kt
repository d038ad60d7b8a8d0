/*
 * Two delivery modes for a jump highlight: immediately or after a panel closes.
 */
package com.fentatro.app.ui.chat

internal enum class ChatJumpHighlightDelivery { Immediate, AfterPanelClose }
