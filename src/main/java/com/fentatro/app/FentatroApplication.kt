package com.fentatro.app

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.fentatro.app.analytics.AnalyticsService
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.media.MediaTrashCleanupController
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.domain.brief.BriefSnapshotWorkController
import com.fentatro.app.push.FentatroNotificationChannels
import com.fentatro.app.push.NotificationFeedStore
import com.fentatro.app.push.PushRegistrationManager
import com.fentatro.app.ui.AppVisibilityMonitor
import com.fentatro.app.ui.chat.cleanupStaleVoiceCaptures
import com.fentatro.app.widget.FentatroWidgetUpdater
import com.fentatro.app.widget.widgetThemeSelection
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

@HiltAndroidApp
class FentatroApplication : Hilt_FentatroApplication(), ImageLoaderFactory {
    /**
     * Provider defers building each dependency until get() is called, so injection itself does not
     * construct them.
     */
    @Inject lateinit var authRepository: Provider<AuthRepository>

    @Inject lateinit var appPreferences: Provider<AppPreferences>

    @Inject internal lateinit var briefSnapshotWorkController: Provider<BriefSnapshotWorkController>

    @Inject lateinit var mediaTrashCleanupController: Provider<MediaTrashCleanupController>

    @Inject lateinit var pushRegistrationManager: Provider<PushRegistrationManager>

    @Inject @Named("imageOkHttp") lateinit var imageOkHttp: Provider<OkHttpClient>

    private var startedActivities: Int = 0

    private var sessionStartedAt: Long = 0L

    private var isChangingConfiguration: Boolean = false

    /** Long-lived scope for application-wide background work. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        // Hilt injects the fields above during super.onCreate(), so none of the providers may be
        // touched before this call.
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities == 0 && !isChangingConfiguration) {
                    // First started activity: the app came to the foreground.
                    AppVisibilityMonitor.onForeground()
                    sessionStartedAt = System.currentTimeMillis()
                    AnalyticsService.trackAppOpened()
                    // Schedule background work after a short delay so it does not compete with startup.
                    appScope.launch {
                        delay(POST_STARTUP_BACKGROUND_WORK_DELAY_MILLIS)
                        briefSnapshotWorkController.get().scheduleAfterForeground()
                        mediaTrashCleanupController.get().scheduleAfterForeground()
                    }
                }
                // The increment comes after the zero check so that the check sees the count from
                // before this activity started.
                startedActivities += 1
                isChangingConfiguration = false
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamped at zero so that a stop without a matching start cannot push the count
                // negative and hide the next foreground transition.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                isChangingConfiguration = activity.isChangingConfigurations
                if (startedActivities == 0 && !isChangingConfiguration) {
                    // Integer division truncates to whole seconds, so a 4_500 ms session reports
                    // 4. The clamp keeps the value at zero or above if the wall clock moved
                    // backwards.
                    val durationSeconds = ((System.currentTimeMillis() - sessionStartedAt) / 1000).coerceAtLeast(0)
                    AnalyticsService.trackAppBackgrounded(durationSeconds)
                    // Configuration changes also stop the activity; don't treat them as backgrounding.
                    if (!activity.isChangingConfigurations) AppVisibilityMonitor.onBackground()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })

        appScope.launch {
            // Prune stale voice capture files from the cache.
            cleanupStaleVoiceCaptures(cacheDir, System.currentTimeMillis())
            authRepository.get().ensureStarted()
            // Defer non-critical setup until after startup.
            delay(POST_STARTUP_BACKGROUND_WORK_DELAY_MILLIS)
            AnalyticsService.configure(this@FentatroApplication)
            FentatroNotificationChannels.create(this@FentatroApplication)
            NotificationFeedStore.load(this@FentatroApplication)
            // This runs after ensureStarted() and after the notification channels exist, because
            // all these steps run in order in one coroutine.
            pushRegistrationManager.get().registerCurrentTokenForActiveSession()
        }
        // Keep launcher widgets in sync with the app's appearance preference.
        appScope.launch {
            // distinctUntilChanged refreshes widgets only when the derived theme selection
            // changes, not on every preference emission.
            appPreferences.get().appearancePreferences
                .filterNotNull()
                .map { widgetThemeSelection(it) }
                .distinctUntilChanged()
                .collect { FentatroWidgetUpdater.refreshThemeSelection(this@FentatroApplication, it) }
        }
    }

    // Called only in emulated processes: Robolectric ends each test's application with it. A finished
    // application's cleanup watcher still reads the process-wide token DataStore, so each later logout
    // would run its full local cleanup too (the shared notification feed and cleanup flag included).
    override fun onTerminate() {
        authRepository.get().stopBackgroundWork()
        super.onTerminate()
    }

    // Refresh widgets after configuration changes.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        appScope.launch { FentatroWidgetUpdater.refreshAll(this@FentatroApplication) }
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient(imageOkHttp.get())
        .build()

    private companion object {
        /** Delay before starting non-critical background work after startup or foregrounding. */
        const val POST_STARTUP_BACKGROUND_WORK_DELAY_MILLIS = 3_000L
    }
}
