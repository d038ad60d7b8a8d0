/*
 * Shows a splash until the appearance preferences and auth startup state are both available and
 * the Compose root has been laid out, then hosts the app UI with the user's density, font scale
 * and theme applied. Incoming intents come from launch, onNewIntent, or a copy restored from saved
 * state. Notification-like intents are parked in pendingAuthenticatedIntent and checked off the
 * main thread through a LatestIntentValidationCoordinator before routing; all other intents are
 * routed at once. Routing turns deep links, notification extras, text shares and custom actions
 * into IntentRouter actions. onSaveInstanceState invalidates any running check and saves the
 * parked intent, and onStart or a later onCreate submits it again, so an interrupted check is
 * rerun rather than lost.
 */
package com.fentatro.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.auth.AuthStartupState
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.effectiveInterfaceScale
import com.fentatro.app.push.EXTRA_CHAT_SESSION_ID
import com.fentatro.app.push.EXTRA_NOTIFICATION_INTENT_SIGNATURE
import com.fentatro.app.push.EXTRA_PUSH_MESSAGE_ID
import com.fentatro.app.push.EXTRA_PUSH_NOTIFICATION_ID
import com.fentatro.app.push.EXTRA_PUSH_SENT_AT
import com.fentatro.app.push.NotificationFeedStore
import com.fentatro.app.push.PushRegistrationManager
import com.fentatro.app.push.pushPendingIntentIdentity
import com.fentatro.app.push.shouldOpenNotificationChat
import com.fentatro.app.push.verifyNotificationIntent
import com.fentatro.app.ui.MainApp
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.VitalikTheme
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var appPreferences: AppPreferences
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var tokenStore: TokenStore
    /**
     * A Provider is used because get() is only called in acceptPushIntent, so the manager is
     * requested only when a push intent is actually validated.
     */
    @Inject lateinit var pushRegistrationManager: Provider<PushRegistrationManager>
    /**
     * Written from the LaunchedEffect in showAppContent and read by the splash keep-on-screen
     * condition; nothing in this class sets it back to false once it is true.
     */
    @Volatile private var appContentReady = false
    /**
     * Created on first use by validationCoordinator and dropped in onDestroy after being
     * invalidated.
     */
    private var incomingIntentValidation: LatestIntentValidationCoordinator? = null
    /**
     * Holds the exact snapshot object awaiting validation. The dispatch and reject callbacks
     * compare against it with ===, so a newer intent that replaces it turns any older result into
     * a no-op.
     */
    private var pendingAuthenticatedIntent: Intent? = null
    /**
     * Set in onSaveInstanceState and cleared in onStart, which then resubmits the parked intent
     * whose check was invalidated.
     */
    private var validationPausedForStateSave = false
    /**
     * Last appearance written to the window, compared in applyWindowAppearance to skip repeated
     * work.
     */
    private var appliedWindowAppearance: WindowAppearance? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // True only when there is no saved state; it is later passed to MainApp as
        // preferChatOnInitialEntry.
        val coldStart = savedInstanceState == null
        installSplashScreen().apply {
            setKeepOnScreenCondition { shouldKeepStartupSurface(appContentReady) }
            setOnExitAnimationListener { provider -> provider.remove() }
        }
        super.onCreate(savedInstanceState)
        // A parked intent saved before recreation takes priority over the launch intent, so its
        // interrupted validation runs again instead of the launch intent being reprocessed.
        val restoredPendingIntent = savedInstanceState?.pendingAuthenticatedIntentOrNull()
        if (restoredPendingIntent != null) {
            handleIncomingIntent(restoredPendingIntent)
        } else if (shouldHandleInitialIntent(savedInstanceState != null)) {
            handleIncomingIntent(intent)
        }

        val initialAppearance = appPreferences.appearancePreferences.value
        val initialStartupState = authRepository.startupState.value
        // When both flows already hold values, content is set synchronously in onCreate. Otherwise
        // the coroutine waits for the first non-null value of each missing flow, and
        // lifecycleScope cancels that wait if the activity is destroyed first.
        if (initialAppearance != null && initialStartupState != null) {
            showAppContent(
                initialAppearance,
                AuthStartupState(initialStartupState.token, initialStartupState.onboardingCompleted),
                coldStart,
            )
        } else {
            lifecycleScope.launch {
                showAppContent(
                    initialAppearance ?: appPreferences.appearancePreferences.filterNotNull().first(),
                    (initialStartupState ?: authRepository.startupState.filterNotNull().first())
                        .let { AuthStartupState(it.token, it.onboardingCompleted) },
                    coldStart,
                )
            }
        }
    }

    @OptIn(ExperimentalLayoutApi::class)
    private fun showAppContent(
        initialAppearance: com.fentatro.app.data.prefs.AppearancePreferences,
        initialStartupState: com.fentatro.app.data.auth.AuthStartupState,
        preferChatOnInitialEntry: Boolean,
    ) {
        // Uses the configuration's night-mode bits because isSystemInDarkTheme is only available
        // inside composition; this gives the window the right colours before the first frame.
        applyWindowAppearance(resolveWindowAppearance(initialAppearance, isSystemDarkMode()))
        setContent {
            val appearance by appPreferences.appearancePreferences.collectAsStateWithLifecycle()
            val systemDarkTheme = isSystemInDarkTheme()
            // The collected flow value can be null, so the values that were passed in act as the
            // fallback.
            val preferences = appearance ?: initialAppearance
            val baseDensity = LocalDensity.current
            // Keep the splash until the root is measured and the status-bar inset has settled.
            var rootMeasured by remember { mutableStateOf(false) }
            // Read during composition, so a change in the inset restarts the readiness effect
            // below.
            val statusBarTopPx = WindowInsets.statusBarsIgnoringVisibility.getTop(baseDensity)
            // Both scales multiply the device values. For example, a density of 2.75 with an
            // effective interface scale of 1.2 gives 3.3, and a fontScale of 1.0 with a text mode
            // scale of 1.15 gives 1.15.
            val mergedDensity = Density(
                density = baseDensity.density * effectiveInterfaceScale(preferences.interfaceScale),
                fontScale = baseDensity.fontScale * preferences.textSizeMode.scale,
            )
            val baseTheme = preferences.resolvedBaseTheme(systemDarkTheme)
            val windowAppearance = resolveWindowAppearance(baseTheme)
            // Keyed on the resolved appearance, so it reruns only when that value changes;
            // applyWindowAppearance also skips values equal to the last one applied.
            LaunchedEffect(windowAppearance) { applyWindowAppearance(windowAppearance) }

            // Trace: once the root is measured with a zero inset, the effect waits 120 ms, then
            // two frames, then releases the splash. If the inset arrives later the effect
            // restarts, but by then the flag may already be true.
            LaunchedEffect(rootMeasured, statusBarTopPx) {
                if (!rootMeasured) return@LaunchedEffect
                if (statusBarTopPx <= 0) {
                    // Inset not reported yet; wait briefly before releasing the splash.
                    delay(120)
                }
                // Waiting two frames lets the measured content be drawn before the splash
                // condition turns false.
                withFrameNanos { }
                withFrameNanos { }
                appContentReady = true
            }

            VitalikTheme(
                baseTheme = baseTheme,
                accentMode = preferences.accentMode,
            ) {
                // The merged density reaches only the content under this provider; VitalikTheme
                // itself still sees the base density.
                CompositionLocalProvider(
                    LocalDensity provides mergedDensity,
                    LocalReduceAnimations provides preferences.reduceAnimations,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(LocalErmColors.current.bg)
                            .onSizeChanged { size ->
                                val hasStableSize = size.width > 0 && size.height > 0
                                // This can drop back to false if the size collapses to zero, but
                                // appContentReady stays true.
                                rootMeasured = hasStableSize
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        MainApp(
                            initialStartupState = initialStartupState,
                            preferChatOnInitialEntry = preferChatOnInitialEntry,
                        )
                    }
                }
            }
        }
    }

    /**
     * Masks out the night bits of uiMode and compares them with UI_MODE_NIGHT_YES.
     */
    private fun isSystemDarkMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun applyWindowAppearance(appearance: WindowAppearance) {
        // Returns early when shouldApplyWindowAppearance rejects the change, so the window
        // drawable and bar styles are not reset on every recomposition.
        if (!shouldApplyWindowAppearance(appliedWindowAppearance, appearance)) return
        appliedWindowAppearance = appearance
        // Match the window background to the app theme.
        window.setBackgroundDrawable(ColorDrawable(appearance.backgroundColor))
        // Separate status and navigation bar styles, both following the theme's darkness.
        enableEdgeToEdge(
            statusBarStyle = if (appearance.darkSystemBars) {
                SystemBarStyle.dark(Color.TRANSPARENT)
            } else {
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            },
            navigationBarStyle = if (appearance.darkSystemBars) {
                SystemBarStyle.dark(Color.TRANSPARENT)
            } else {
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, which matters if the activity later
        // reads it again.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Runs only after a state save, so the check invalidated in onSaveInstanceState is
        // submitted again for the same parked snapshot.
        if (validationPausedForStateSave) {
            validationPausedForStateSave = false
            pendingAuthenticatedIntent?.let(::submitAuthenticatedIntent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Invalidating first stops a running check from dispatching while the activity state is
        // being saved. A copy of the parked intent is then stored so onCreate can restore it after
        // recreation.
        validationPausedForStateSave = true
        incomingIntentValidation?.invalidate()
        pendingAuthenticatedIntent?.let { intent ->
            outState.putParcelable("fentatro.pending_authenticated_intent", Intent(intent))
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Invalidates any running check so that no callback runs against a destroyed activity.
        incomingIntentValidation?.invalidate()
        incomingIntentValidation = null
        super.onDestroy()
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // Works on a copy so later changes to the caller's Intent do not affect validation or
        // routing; a null intent is ignored.
        val snapshot = intent?.let(::Intent) ?: return
        if (snapshot.requiresAuthenticatedNotification()) {
            pendingAuthenticatedIntent = snapshot
            submitAuthenticatedIntent(snapshot)
            return
        }
        // A plain intent supersedes any parked notification intent, and invalidating the
        // coordinator keeps an older check from dispatching afterwards.
        pendingAuthenticatedIntent = null
        incomingIntentValidation?.invalidate()
        routeIncomingIntent(snapshot, isPushIntent = false)
    }

    private fun submitAuthenticatedIntent(snapshot: Intent) {
        // validate runs acceptNotificationIntent. dispatch and reject act only while this snapshot
        // is still the parked one, so a result for a replaced intent is dropped.
        validationCoordinator().submit(
            validate = { acceptNotificationIntent(snapshot) },
            dispatch = {
                if (pendingAuthenticatedIntent === snapshot) {
                    pendingAuthenticatedIntent = null
                    routeIncomingIntent(snapshot, isPushIntent = snapshot.isPushIntent())
                }
            },
            reject = {
                if (pendingAuthenticatedIntent === snapshot) {
                    pendingAuthenticatedIntent = null
                }
            },
        )
    }

    /**
     * Created lazily and bound to lifecycleScope, so its work ends with the activity's lifecycle.
     */
    private fun validationCoordinator(): LatestIntentValidationCoordinator =
        incomingIntentValidation
            ?: LatestIntentValidationCoordinator(lifecycleScope).also { coordinator ->
                incomingIntentValidation = coordinator
            }

    private fun routeIncomingIntent(intent: Intent, isPushIntent: Boolean) {
        intent.data?.takeIf { it.scheme == "fentatro" && it.host == "oauth" }
        // The activation and reset-password checks run independently before the extras-based when,
        // so one intent can emit both a link action and a chat or feed action.
        intent.data?.let { uri ->
            activationToken(uri)?.let { token -> IntentRouter.emit(IntentRouter.Action.ActivationLink(token)) }
        }
        intent.data?.let { uri ->
            resetPasswordToken(uri)?.let { token ->
                IntentRouter.emit(IntentRouter.Action.ResetPasswordLink(token))
            }
        }

        // Deep-link from a notification tap carries the chat id in `fentatro_chat_session_id`.
        val chatFromExtra = intent.getStringExtra(EXTRA_CHAT_SESSION_ID)?.trim()?.takeIf { it.isNotEmpty() }
        // push_type wins over type when both extras are present.
        val pushType = intent.getStringExtra("push_type") ?: intent.getStringExtra("type")
        // The chat id is used only when the action and push type allow opening that chat.
        val chatSessionId = chatFromExtra?.takeIf {
            shouldOpenNotificationChat(
                action = intent.getStringExtra("action"),
                type = pushType,
                sessionId = it,
            )
        }
        when {
            // action="new_chat" starts a fresh chat.
            intent.getStringExtra("action") == "new_chat" -> {
                IntentRouter.emit(IntentRouter.Action.StartNewChat())
            }
            // Non-push opens ask the feed to scroll to the brief before showing it.
            intent.getStringExtra("action") == "morning_brief" -> {
                if (!isPushIntent) NotificationFeedStore.requestBriefScroll()
                IntentRouter.emit(IntentRouter.Action.MorningBrief)
            }
            // Checked only after the new_chat and morning_brief actions, so those actions win even
            // when an openable chat id is present.
            chatSessionId != null -> {
                IntentRouter.emit(IntentRouter.Action.OpenChat(chatSessionId))
            }
            intent.getStringExtra("action") == "open_chat" || intent.getStringExtra("action") == "agent_task" -> {
                // Without an openable chat id, start a fresh chat instead.
                IntentRouter.emit(IntentRouter.Action.StartNewChat())
            }
            pushType == "price_drop" -> {
                // Without a chat session, open the notifications feed instead.
                IntentRouter.emit(IntentRouter.Action.OpenNotifications)
            }
            // Example: subject " Trip " and text "Trip" trim to one distinct value, giving "Trip",
            // while subject "A" and text "B" give "A\n\nB". The result is cut to 2,000 characters,
            // and shares whose type does not start with text/ emit nothing.
            intent.action == Intent.ACTION_SEND -> {
                if (intent.type?.startsWith("text/") == true) {
                    val sharedText = listOfNotNull(
                        intent.getStringExtra(Intent.EXTRA_SUBJECT),
                        intent.getStringExtra(Intent.EXTRA_TEXT),
                    ).map(String::trim).filter(String::isNotBlank).distinct().joinToString("\n\n")
                    // Returning here only ends routing; link actions emitted above have already
                    // been sent.
                    if (sharedText.isBlank()) return
                    IntentRouter.emit(IntentRouter.Action.StartNewChat(sharedText.take(2_000)))
                }
            }
            intent.action == "com.fentatro.app.action.NEW_CHAT" -> {
                IntentRouter.emit(IntentRouter.Action.StartNewChat())
            }
            intent.action == "com.fentatro.app.action.MORNING_BRIEF" -> {
                IntentRouter.emit(IntentRouter.Action.MorningBrief)
            }
        }
    }

    /**
     * Runs on the IO dispatcher. Cancellation is rethrown so an invalidated check stops cleanly,
     * and any other failure counts as a rejection.
     */
    private suspend fun acceptNotificationIntent(intent: Intent): Boolean = withContext(Dispatchers.IO) {
        try {
            // Every authenticated intent needs a verified identity. A non-push intent is accepted
            // after that check alone, while a push intent also has to pass acceptPushIntent.
            if (intent.authenticatedNotificationIdentity() == null) return@withContext false
            if (!intent.isPushIntent()) return@withContext true

            acceptPushIntent(intent)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
    }

    private suspend fun acceptPushIntent(intent: Intent): Boolean {
        // A missing or non-positive send time rejects the push intent outright.
        val sentAtMillis = intent.pushSentAtMillis()
        if (sentAtMillis <= 0L) return false
        // A null result from withActiveSession is treated as a rejection.
        return tokenStore.withActiveSession { session ->
            if (pushRegistrationManager.get().isPushEnabledFor(session, sentAtMillis).not()) {
                return@withActiveSession false
            }
            val pushType = intent.getStringExtra("push_type") ?: intent.getStringExtra("type")
            if (pushType == "price_drop") {
                // type is always present in the payload; every other key is added only when its
                // extra exists.
                val payload = buildMap {
                    put("type", "price_drop")
                    intent.getStringExtra(EXTRA_PUSH_NOTIFICATION_ID)?.let { put("notificationId", it) }
                    intent.getStringExtra("priceWatchId")?.let { put("priceWatchId", it) }
                    intent.getStringExtra("route")?.let { put("route", it) }
                    intent.getStringExtra("oldPrice")?.let { put("oldPrice", it) }
                    intent.getStringExtra("newPrice")?.let { put("newPrice", it) }
                }
                NotificationFeedStore.ingest(applicationContext, payload)
            }
            // routeIncomingIntent skips requestBriefScroll for push intents, so for a push intent
            // this is the call that requests the scroll.
            if (intent.getStringExtra("action") == "morning_brief") {
                NotificationFeedStore.requestBriefScroll()
            }
            true
        } ?: false
    }

    /**
     * Any one signal sends the intent through validation. For example, an intent carrying only a
     * chat session id extra is parked and is later rejected unless it also has a matching
     * notification identity.
     */
    private fun Intent.requiresAuthenticatedNotification(): Boolean {
        val deepLinkIdentityPresent = data?.let { uri ->
            uri.scheme == "fentatro" && uri.authority == "notification"
        } == true
        val openChatAction = getStringExtra("action") in setOf("open_chat", "agent_task")
        return deepLinkIdentityPresent
            || isPushIntent()
            || openChatAction
            || hasExtra(EXTRA_CHAT_SESSION_ID)
            || hasExtra(EXTRA_NOTIFICATION_INTENT_SIGNATURE)
    }

    /**
     * The presence of any one of these extras marks the intent as a push intent, whatever its
     * value.
     */
    private fun Intent.isPushIntent(): Boolean =
        hasExtra(EXTRA_PUSH_SENT_AT)
            || hasExtra("google.sent_time")
            || hasExtra("google.message_id")
            || hasExtra("gcm.message_id")
            || hasExtra("push_type")

    /**
     * Prefers a positive EXTRA_PUSH_SENT_AT long. Otherwise it reads google.sent_time as a Number
     * or a numeric String (for example "12345" becomes 12345L), and falls back to 0 when neither
     * is usable.
     */
    private fun Intent.pushSentAtMillis(): Long =
        getLongExtra(EXTRA_PUSH_SENT_AT, 0L).takeIf { it > 0L }
            ?: when (val googleSentTime = extras?.get("google.sent_time")) {
                is Number -> googleSentTime.toLong()
                is String -> googleSentTime.toLongOrNull()
                else -> null
            }
            ?: 0L

    /**
     * The identity must be the single path segment of a notification deep link on the fentatro
     * scheme and must equal the identity recomputed from the extras. Only then is the signature
     * checked; a URI with two path segments returns null.
     */
    private fun Intent.authenticatedNotificationIdentity(): String? {
        val explicitIdentity = data
            ?.takeIf { uri -> uri.scheme == "fentatro" && uri.authority == "notification" }
            ?.pathSegments
            ?.singleOrNull()
            ?: return null
        val expectedIdentity = pushPendingIntentIdentity(
            notificationId = getStringExtra(EXTRA_PUSH_NOTIFICATION_ID),
            messageId = getStringExtra(EXTRA_PUSH_MESSAGE_ID),
            route = getStringExtra("route"),
            sessionId = getStringExtra(EXTRA_CHAT_SESSION_ID),
            action = getStringExtra("action"),
            type = getStringExtra("push_type") ?: getStringExtra("type"),
            sentAtMillis = pushSentAtMillis(),
        )
        if (explicitIdentity != expectedIdentity) return null
        val candidate = explicitIdentity
        return candidate.takeIf {
            verifyNotificationIntent(
                context = applicationContext,
                identity = candidate,
                signature = getStringExtra(EXTRA_NOTIFICATION_INTENT_SIGNATURE),
            )
        }
    }

    /**
     * The https form takes the second path segment after "activate", and the custom scheme takes
     * the first path segment; a blank or missing segment yields null.
     */
    private fun activationToken(uri: Uri): String? {
        val token = when {
            uri.scheme == "https" && uri.host == "deeplink.example" && uri.pathSegments.firstOrNull() == "activate" -> uri.pathSegments.getOrNull(1)
            uri.scheme == "fentatro" && uri.host == "activate" -> uri.pathSegments.firstOrNull()
            else -> null
        }
        return token?.takeIf { it.isNotBlank() }
    }

    /**
     * For the https form, the token comes from the URI fragment. For example, a fragment of
     * "a=1&token=abc%20d" yields "abc d" after Uri.decode. The custom scheme prefers the token
     * query parameter and falls back to the first path segment.
     */
    private fun resetPasswordToken(uri: Uri): String? {
        val token = when {
            uri.scheme == "https" &&
                uri.host == "app.deeplink.example" &&
                uri.pathSegments.take(2) == listOf("app", "reset-password") ->
                uri.fragment
                    ?.split('&')
                    ?.firstOrNull { it.startsWith("token=") }
                    ?.substringAfter("token=")
                    ?.let(Uri::decode)
            uri.scheme == "fentatro" && uri.host == "reset-password" ->
                uri.getQueryParameter("token") ?: uri.pathSegments.firstOrNull()
            else -> null
        }
        // The token is truncated to the cap before the blank check, so an overlong token is
        // shortened rather than rejected.
        return token
            ?.take(MAX_ACTIVATION_TOKEN_LENGTH_FOR_INTENT)
            ?.takeIf(String::isNotBlank)
    }

    private companion object {
        /**
         * The upper limit on the length of a reset-password token taken from an intent.
         */
        const val MAX_ACTIVATION_TOKEN_LENGTH_FOR_INTENT = 2048
    }
}
