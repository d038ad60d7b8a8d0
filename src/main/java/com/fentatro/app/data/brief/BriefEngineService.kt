package com.fentatro.app.data.brief

import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown, not wrapped as a failed Result.
 */
private inline fun <T> cancellableResult(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (throwable: Throwable) {
    Result.failure(throwable)
}
