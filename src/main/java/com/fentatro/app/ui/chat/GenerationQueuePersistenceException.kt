/*
 * Subclasses CancellationException, so coroutines treat throwing it as cancellation rather than
 * failure.
 */
package com.fentatro.app.ui.chat

import java.util.concurrent.CancellationException

internal class GenerationQueuePersistenceException : CancellationException()
