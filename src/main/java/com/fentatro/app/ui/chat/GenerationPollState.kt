/*
 * Four generation poll states, declared in order: Pending, Succeeded, Failed, Invalid.
 */
package com.fentatro.app.ui.chat

enum class GenerationPollState {
    Pending,
    Succeeded,
    Failed,
    Invalid,
}
