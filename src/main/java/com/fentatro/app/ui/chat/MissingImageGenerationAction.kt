/*
 * Offers exactly one choice: keep the response and show a manual retry hint.
 */
package com.fentatro.app.ui.chat

enum class MissingImageGenerationAction {
    KeepResponseAndShowManualRetryHint,
}
