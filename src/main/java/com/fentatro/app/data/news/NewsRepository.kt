package com.fentatro.app.data.news

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.NewsDigestDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.AuthTokenStore
import com.fentatro.app.data.auth.isMatchingActiveSession
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

@Singleton
class NewsRepository internal constructor(
    private val freshNewsLoader: suspend (AuthSessionSnapshot) -> NewsDigestDto?,
    private val tokenStore: AuthTokenStore,
    private val refreshTimeoutMillis: Long = 15_000L,
    private val internetNewsLoader: suspend (List<String>, Long) -> NewsFeedSnapshot? = { _, _ -> null }
) {
    @Inject
    constructor(
        api: ApiService,
        tokenStore: AuthTokenStore,
        internetNewsRepository: InternetNewsRepository
    ) : this(
        freshNewsLoader = { expectedSession ->
            parseFreshNewsDigestResponse(api.freshNews(AuthSessionTag(expectedSession.epoch)))
        },
        tokenStore = tokenStore,
        internetNewsLoader = internetNewsRepository::load
    )

    private val refreshMutex = Mutex()
    private val cacheLock = Any()
    // Access-ordered map that drops its least recently used entry once a seventh is added, so at
    // most six feeds stay cached. Because ordering is by access, even a plain get reorders
    // entries, which is why reads also take cacheLock.
    private val recentSnapshots = object : LinkedHashMap<NewsCacheKey, NewsFeedSnapshot>(6, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<NewsCacheKey, NewsFeedSnapshot>?): Boolean {
            return size > 6
        }
    }

    suspend fun refresh(interests: Collection<String>): NewsFeedResult {
        val currentSession = try {
            tokenStore.currentSession()
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown before the generic
            // catch turns it into a result.
            throw error
        } catch (error: Exception) {
            return unavailableNewsResult()
        }
        return refresh(interests, currentSession)
    }

    internal suspend fun refresh(
        interests: Collection<String>,
        expectedSession: AuthSessionSnapshot,
        onSnapshot: suspend (NewsFeedSnapshot) -> Unit = {}
    ): NewsFeedResult {
        val safeInterests = sanitizeNewsInterestKeys(interests)
        // Cached feeds are keyed by session and sanitized interests, so a snapshot is never served
        // across sessions.
        val cacheKey = NewsCacheKey.from(expectedSession, safeInterests)
        val observedSnapshot = cachedSnapshot(cacheKey)
        return try {
            withTimeout(refreshTimeoutMillis) {
                refreshMutex.withLock {
                    val lockedSnapshot = cachedSnapshot(cacheKey)
                    // Another caller finished a refresh while this one waited for the mutex, so
                    // its result is reused. The check compares identity against the snapshot seen
                    // before locking, so an entry that was already cached beforehand still
                    // triggers a new fetch.
                    if (lockedSnapshot != null && lockedSnapshot !== observedSnapshot) {
                        return@withLock NewsFeedResult.Success(lockedSnapshot)
                    }
                    val currentSession = try {
                        tokenStore.currentSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        return@withLock unavailableNewsResult()
                    }
                    // The token comes from the session the caller captured, not the current one. A
                    // mismatch is caught by the following check.
                    val token = expectedSession.accessToken
                    if (token.isNullOrBlank()) {
                        return@withLock NewsFeedResult.Failure(
                            NewsFeedFailure(
                                kind = NewsFeedFailureKind.NotAuthenticated,
                                message = "Войдите в аккаунт, чтобы обновить новости"
                            )
                        )
                    }
                    if (!isMatchingActiveSession(expectedSession, currentSession)) {
                        return@withLock accountChangedNewsResult()
                    }
                    var internetFailed = false
                    val internetSnapshot = try {
                        withTimeout(8_000L) {
                            internetNewsLoader(safeInterests, System.currentTimeMillis())
                        }
                    } catch (error: CancellationException) {
                        // The inner timeout surfaces as a CancellationException. ensureActive
                        // rethrows only if this coroutine itself was cancelled or the outer
                        // timeout fired. Otherwise the internet source is just counted as failed.
                        currentCoroutineContext().ensureActive()
                        internetFailed = true
                        null
                    } catch (error: Exception) {
                        internetFailed = true
                        null
                    }
                    // The account may change during the network call, so the session is checked
                    // again. If it cannot be read, the result is treated as an account change and
                    // nothing is cached.
                    val afterInternetSession = try {
                        tokenStore.currentSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        return@withLock accountChangedNewsResult()
                    }
                    if (!isMatchingActiveSession(expectedSession, afterInternetSession)) {
                        return@withLock accountChangedNewsResult()
                    }
                    // A publishable internet feed is returned on its own, and the digest request
                    // is skipped.
                    if (internetSnapshot != null && isPublishableNewsFeed(internetSnapshot)) {
                        cacheSnapshot(cacheKey, internetSnapshot)
                        // onSnapshot runs while the mutex is still held, before the result is
                        // returned.
                        onSnapshot(internetSnapshot)
                        return@withLock NewsFeedResult.Success(internetSnapshot)
                    }
                    var digestFailed = false
                    val digest = try {
                        withTimeout(6_000L) {
                            freshNewsLoader(expectedSession)
                        }
                    } catch (error: CancellationException) {
                        // Same rule as the internet source: only a timeout of this step counts as
                        // a digest failure.
                        currentCoroutineContext().ensureActive()
                        digestFailed = true
                        null
                    } catch (error: Exception) {
                        digestFailed = true
                        null
                    }
                    val afterRequestSession = try {
                        tokenStore.currentSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        return@withLock accountChangedNewsResult()
                    }
                    if (!isMatchingActiveSession(expectedSession, afterRequestSession)) {
                        return@withLock accountChangedNewsResult()
                    }
                    val digestSnapshot = digest?.let {
                        newsFeedSnapshotFromDigest(it, safeInterests, System.currentTimeMillis())
                    }
                    // Either input may be null. The internet snapshot can reach this point only if
                    // it was not publishable by itself.
                    val merged = mergeNewsFeedSnapshots(
                        internetSnapshot,
                        digestSnapshot,
                        safeInterests
                    )
                    if (merged != null && isPublishableNewsFeed(merged)) {
                        cacheSnapshot(cacheKey, merged)
                        onSnapshot(merged)
                        return@withLock NewsFeedResult.Success(merged)
                    }
                    // Empty only when both sources answered without an error.
                    val bothAnswered = !digestFailed && !internetFailed
                    return@withLock NewsFeedResult.Failure(
                        NewsFeedFailure(
                            kind = if (bothAnswered) {
                                NewsFeedFailureKind.Empty
                            } else {
                                NewsFeedFailureKind.Unavailable
                            },
                            message = if (bothAnswered) {
                                "Сервис не вернул новостную ленту. Попробуйте обновить ещё раз"
                            } else {
                                "Не удалось обновить новости. Проверьте соединение и попробуйте ещё раз"
                            }
                        )
                    )
                }
            }
        } catch (error: TimeoutCancellationException) {
            // The whole refresh, including the wait for the mutex, is bounded by
            // refreshTimeoutMillis. Caller cancellation still propagates.
            currentCoroutineContext().ensureActive()
            unavailableNewsResult()
        }
    }

    internal fun cachedSnapshot(
        interests: Collection<String>,
        expectedSession: AuthSessionSnapshot
    ): NewsFeedSnapshot? =
        cachedSnapshot(NewsCacheKey.from(expectedSession, sanitizeNewsInterestKeys(interests)))

    private fun cachedSnapshot(key: NewsCacheKey): NewsFeedSnapshot? =
        synchronized(cacheLock) { recentSnapshots[key] }

    private fun cacheSnapshot(key: NewsCacheKey, snapshot: NewsFeedSnapshot) {
        synchronized(cacheLock) {
            recentSnapshots[key] = snapshot
        }
    }
}
