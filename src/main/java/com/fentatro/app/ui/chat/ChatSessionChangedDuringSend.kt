/*
 * Subclasses CancellationException, so coroutines treat throwing it as a cancellation, not as a
 * failure.
 */
package com.fentatro.app.ui.chat

import java.util.concurrent.CancellationException

internal class ChatSessionChangedDuringSend : CancellationException()
