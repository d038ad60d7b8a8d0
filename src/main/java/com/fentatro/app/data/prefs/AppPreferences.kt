/*
 * Stores the app's settings in one Preferences DataStore and exposes them as read flows plus
 * suspend setters. Reads go through safeAppPreferencesData and are mapped into typed values, with
 * a default for each absent key. Appearance and agent settings are decoded into whole objects and
 * held in StateFlows that start eagerly. Each setter runs one DataStore edit transaction. The
 * theme can be stored either as the single theme_mode string or as separate base_theme and
 * accent_mode keys. The top-level helpers prefer the separate keys, fall back to theme_mode, and
 * delete theme_mode whenever a base theme is written.
 */
package com.fentatro.app.data.prefs

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fentatro.app.data.agent.AgentAutomationLevel
import com.fentatro.app.data.agent.AgentCommunicationStyle
import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.agent.AgentScenario
import com.fentatro.app.data.voice.normalizedFentatroVoiceName
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The single DataStore behind every key in this file, kept in a file named vitalik_app_prefs.
 * AppPreferences writes through it directly, while reads go through safeAppPreferencesData.
 * Changing the name points the app at a different file, and existing settings are no longer found.
 */
internal val Context.appPrefsDataStore: DataStore<Preferences>
    by preferencesDataStore(
        name = "vitalik_app_prefs",
        corruptionHandler = emptyPreferencesCorruptionHandler(),
    )

/**
 * Read view used by every flow in AppPreferences: the raw data stream passed through
 * recoverPreferencesRead with a label naming this store. Each property access builds a new wrapped
 * Flow over the same DataStore.
 */
internal val Context.safeAppPreferencesData: Flow<Preferences>
    get() = appPrefsDataStore.data.recoverPreferencesRead("application preferences")

// Explicitly stored values win; otherwise they are derived from the legacy theme_mode value.
fun decodeAppearanceTheme(
    baseThemeRaw: String?,
    accentModeRaw: String?,
    legacyThemeModeRaw: String?,
): DecodedAppearanceTheme {
    // Worked examples: a stored base_theme of "dark" gives DARK and followsSystemTheme false
    // whatever theme_mode holds. With no base_theme, a theme_mode that decodes to PEARL gives
    // WHITE with IRIS, and SYSTEM gives WHITE with CORAL and followsSystemTheme true.
    val explicitBaseTheme = BaseTheme.fromStorage(baseThemeRaw)
    val legacyMode = ThemeMode.fromStorage(legacyThemeModeRaw)
    // Following the system can come only from the legacy value. Once base_theme is stored
    // explicitly, this is false even if theme_mode still says SYSTEM.
    val followsSystemTheme = explicitBaseTheme == null && legacyMode == ThemeMode.SYSTEM
    val baseTheme = explicitBaseTheme ?: when (legacyMode) {
        ThemeMode.BROWN -> BaseTheme.CLASSIC
        ThemeMode.DARK -> BaseTheme.DARK
        ThemeMode.LIGHT, ThemeMode.PEARL -> BaseTheme.WHITE
        // WHITE is a placeholder here; the flag computed above tells callers to replace it, as
        // materializeLegacyAppearance and AppearancePreferences.resolvedBaseTheme do.
        ThemeMode.SYSTEM -> BaseTheme.WHITE
    }
    // The accent is resolved independently of the base theme, so an explicit accent_mode wins even
    // when the base comes from theme_mode; only PEARL implies IRIS.
    val accentMode = AccentMode.fromStorage(accentModeRaw) ?: when (legacyMode) {
        ThemeMode.PEARL -> AccentMode.IRIS
        else -> AccentMode.CORAL
    }
    return DecodedAppearanceTheme(
        baseTheme = baseTheme,
        accentMode = accentMode,
        followsSystemTheme = followsSystemTheme,
    )
}

/**
 * Turns a follow-the-system result into a fixed theme for the given dark state. For example,
 * followsSystemTheme true with systemDark true becomes DARK with the flag cleared. The accent is
 * kept, and a result that does not follow the system is returned as is.
 */
fun materializeLegacyAppearance(
    decoded: DecodedAppearanceTheme,
    systemDark: Boolean,
): DecodedAppearanceTheme = if (decoded.followsSystemTheme) {
    decoded.copy(
        baseTheme = if (systemDark) BaseTheme.DARK else BaseTheme.WHITE,
        followsSystemTheme = false,
    )
} else {
    decoded
}

/**
 * Writes base and accent together and removes theme_mode, so later decodes take the explicit path
 * and followsSystemTheme reads false.
 */
internal fun MutablePreferences.writeExplicitTheme(baseTheme: BaseTheme, accentMode: AccentMode) {
    this[stringPreferencesKey("base_theme")] = baseTheme.storageValue
    this[stringPreferencesKey("accent_mode")] = accentMode.storageValue
    remove(stringPreferencesKey("theme_mode"))
}

fun MutablePreferences.writeBaseThemeSelection(baseTheme: BaseTheme) {
    val baseThemeKey = stringPreferencesKey("base_theme")
    val accentModeKey = stringPreferencesKey("accent_mode")
    val themeModeKey = stringPreferencesKey("theme_mode")
    // The current accent is decoded before anything is overwritten because it may exist only as a
    // derivation from theme_mode. For example, PEARL with no accent_mode yields IRIS, which is
    // written explicitly so that removing theme_mode below leaves the accent unchanged.
    val currentTheme = decodeAppearanceTheme(
        baseThemeRaw = this[baseThemeKey],
        accentModeRaw = this[accentModeKey],
        legacyThemeModeRaw = this[themeModeKey],
    )
    this[baseThemeKey] = baseTheme.storageValue
    this[accentModeKey] = currentTheme.accentMode.storageValue
    remove(themeModeKey)
}

/**
 * Touches only accent_mode and leaves theme_mode in place, so a base theme still derived from it,
 * including the follow-system case, stays as it was.
 */
fun MutablePreferences.writeAccentModeSelection(accentMode: AccentMode) {
    this[stringPreferencesKey("accent_mode")] = accentMode.storageValue
}

/**
 * Sorting by enum name makes the string independent of set iteration order; for example, {MAIL,
 * CALENDAR} encodes as "CALENDAR,MAIL". An empty set encodes as an empty string.
 */
fun encodeAgentIntegrationTypes(values: Set<AgentIntegrationType>): String =
    values.sortedBy { it.name }.joinToString(",") { it.name }

/**
 * Null and empty input split into one empty token that matches no entry, so both give an empty
 * set. Tokens are trimmed, unknown names are dropped and repeats collapse, so " MAIL,FAX,MAIL"
 * gives {MAIL}.
 */
fun decodeAgentIntegrationTypes(value: String?): Set<AgentIntegrationType> =
    value
        .orEmpty()
        .split(',')
        .mapNotNull { stored ->
            AgentIntegrationType.entries.firstOrNull { it.name == stored.trim() }
        }
        .toSet()

/**
 * One injected instance holds the keys, read flows and setters. Key strings are the persisted
 * identifiers, so renaming one leaves values stored under the old name unread. The theme key
 * strings must match the literals the top-level theme helpers use to build their own keys.
 */
@Singleton
class AppPreferences @Inject constructor(
    @param:ApplicationContext internal val context: Context,
) {
    // Hosts the startup cleanup and the two eager StateFlows; SupervisorJob keeps one failing
    // child from cancelling the others.
    private val preferencesScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val factSheetLastShownKey = longPreferencesKey("vitalik.facts.lastConfirmationShownAt")
    // clearUserDataSettings resets this by writing false rather than by removing the key.
    private val strictModeKey = booleanPreferencesKey("vitalik.privacy.strictMode")
    internal val axesPromptDoneKey = booleanPreferencesKey("vitalik.brief.axesPromptDone")
    internal val themeModeKey = stringPreferencesKey("theme_mode")
    internal val baseThemeKey = stringPreferencesKey("base_theme")
    internal val accentModeKey = stringPreferencesKey("accent_mode")
    internal val textSizeModeKey = stringPreferencesKey("text_size_mode")
    internal val interfaceScaleKey = floatPreferencesKey("interface_scale")
    internal val profileAvatarUriKey = stringPreferencesKey("profile_avatar_uri")
    // Only ever deleted in this class: in the init block and again in clearUserDataSettings.
    private val legacyPanelTransparencyKey = floatPreferencesKey("panel_transparency")
    internal val reduceAnimationsKey = booleanPreferencesKey("reduce_animations")
    internal val notificationsEnabledKey = booleanPreferencesKey("notifications_enabled")
    internal val chatRepliesKey = booleanPreferencesKey("notifications_chat_replies")
    internal val taskRemindersKey = booleanPreferencesKey("notifications_task_reminders")
    internal val completedTasksKey = booleanPreferencesKey("notifications_completed_tasks")
    internal val reportsKey = booleanPreferencesKey("notifications_reports")
    internal val connectionErrorsKey = booleanPreferencesKey("notifications_connection_errors")
    internal val agentSetupCompletedKey = booleanPreferencesKey("agent_setup_completed")
    internal val agentConnectedServicesKey = stringPreferencesKey("agent_connected_services")
    internal val agentCommunicationStyleKey = stringPreferencesKey("agent_communication_style")
    internal val fentatroVoiceNameKey = stringPreferencesKey("fentatro_voice_name")
    internal val agentAutomationLevelKey = stringPreferencesKey("agent_automation_level")
    internal val agentCriticalNotificationsKey = booleanPreferencesKey("agent_notifications_critical")
    internal val agentRecommendationNotificationsKey =
        booleanPreferencesKey("agent_notifications_recommendations")
    internal val agentDailySummaryNotificationsKey =
        booleanPreferencesKey("agent_notifications_daily_summary")
    internal val agentIntegrationNotificationsKey =
        booleanPreferencesKey("agent_notifications_integrations")
    internal val agentTelecomNotificationsKey = booleanPreferencesKey("agent_notifications_telecom")
    internal val agentMailNotificationsKey = booleanPreferencesKey("agent_notifications_mail")
    internal val agentCalendarNotificationsKey = booleanPreferencesKey("agent_notifications_calendar")
    internal val agentHealthNotificationsKey = booleanPreferencesKey("agent_notifications_health")
    internal val agentQuietHoursEnabledKey = booleanPreferencesKey("agent_quiet_hours_enabled")
    // Quiet-hour bounds are plain strings stored exactly as passed to setAgentQuietHours; reads
    // default to "22:00" and "08:00" when they are absent.
    internal val agentQuietHoursStartKey = stringPreferencesKey("agent_quiet_hours_start")
    internal val agentQuietHoursEndKey = stringPreferencesKey("agent_quiet_hours_end")
    internal val agentScenarioKey = stringPreferencesKey("agent_demo_scenario")
    internal val agentDashboardLayoutKey = stringPreferencesKey("agent_dashboard_layout")
    internal val calendarWidgetPreferencesKey = stringPreferencesKey("calendar_widget_preferences")

    // Deletes the legacy panel transparency key in the background; the constructor does not wait
    // for it, and an IOException from the write is logged instead of thrown.
    init {
        preferencesScope.launch {
            try {
                context.appPrefsDataStore.edit { preferences ->
                    preferences.remove(legacyPanelTransparencyKey)
                }
            } catch (e: IOException) {
                Log.e("AppPreferences", "Unable to migrate legacy appearance", e)
            }
        }
    }

    // Null until setFactSheetShownNow has run, and null again after clearUserDataSettings removes
    // the key.
    val factSheetLastShownAt: Flow<Long?> = context.safeAppPreferencesData.map { preferences ->
        preferences[factSheetLastShownKey]
    }

    val axesPromptDone: Flow<Boolean> = context.safeAppPreferencesData.map { preferences ->
        preferences[axesPromptDoneKey] ?: false
    }

    // Holds only the raw legacy mode and ignores base_theme and accent_mode, unlike
    // appearancePreferences' themeMode, which is derived from the decoded theme.
    val themeMode: Flow<ThemeMode> = context.safeAppPreferencesData.map { preferences ->
        ThemeMode.fromStorage(preferences[themeModeKey])
    }

    // Collects eagerly in preferencesScope, so the value stays current without subscribers. Null
    // means the first snapshot has not arrived yet, not that settings are missing.
    // AppearancePreferences is a data class and StateFlow skips equal values, so edits to
    // unrelated keys cause no new emission.
    val appearancePreferences: StateFlow<AppearancePreferences?> = context.safeAppPreferencesData.map { preferences ->
        decodeAppearancePreferences(preferences)
    }.stateIn(
        scope = preferencesScope,
        started = SharingStarted.Eagerly,
        initialValue = null,
    )

    val textSizeMode: Flow<TextSizeMode> = context.safeAppPreferencesData.map { preferences ->
        TextSizeMode.fromStorage(preferences[textSizeModeKey])
    }

    // An absent key returns the default directly. A stored value passes through
    // normalizedInterfaceScaleSelection, which the setter also applies before writing.
    val interfaceScale: Flow<Float> = context.safeAppPreferencesData.map { preferences ->
        val stored = preferences[interfaceScaleKey]
            ?: return@map DEFAULT_INTERFACE_SCALE_SELECTION
        normalizedInterfaceScaleSelection(stored)
    }

    val profileAvatarUri: Flow<String?> = context.safeAppPreferencesData.map { preferences ->
        preferences[profileAvatarUriKey]
    }

    /**
     * A blank stored value reads as null (automatic), matching how setFentatroVoiceName handles
     * blank input.
     */
    val fentatroVoiceName: Flow<String?> = context.safeAppPreferencesData.map { preferences ->
        normalizedFentatroVoiceName(preferences[fentatroVoiceNameKey])
    }

    val reduceAnimations: Flow<Boolean> = context.safeAppPreferencesData.map { preferences ->
        preferences[reduceAnimationsKey] ?: false
    }

    // Every flag defaults to true, so a removed key, as after clearUserDataSettings, reads as
    // enabled.
    val notificationPreferences: Flow<NotificationPreferences> = context.safeAppPreferencesData.map { preferences ->
        NotificationPreferences(
            enabled = preferences[notificationsEnabledKey] ?: true,
            chatReplies = preferences[chatRepliesKey] ?: true,
            taskReminders = preferences[taskRemindersKey] ?: true,
            completedTasks = preferences[completedTasksKey] ?: true,
            reports = preferences[reportsKey] ?: true,
            connectionErrors = preferences[connectionErrorsKey] ?: true,
        )
    }

    // Same eager pattern as appearancePreferences: null until the first snapshot is decoded.
    val agentPreferences: StateFlow<AgentPreferences?> = context.safeAppPreferencesData.map { preferences ->
        decodeAgentPreferences(preferences)
    }.stateIn(
        scope = preferencesScope,
        started = SharingStarted.Eagerly,
        initialValue = null,
    )

    suspend fun setFactSheetShownNow() {
        context.appPrefsDataStore.edit { preferences ->
            preferences[factSheetLastShownKey] = System.currentTimeMillis()
        }
    }

    suspend fun setAxesPromptDone(done: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[axesPromptDoneKey] = done
        }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        // Inside this lambda, this refers to the AppPreferences instance, not to the preferences,
        // and it is passed to setThemeModeEdit.
        context.appPrefsDataStore.edit { preferences ->
            preferences.setThemeModeEdit(mode, this)
        }
    }

    suspend fun setBaseTheme(baseTheme: BaseTheme) {
        context.appPrefsDataStore.edit { preferences ->
            preferences.setBaseThemeEdit(baseTheme)
        }
    }

    suspend fun setAccentMode(accentMode: AccentMode) {
        context.appPrefsDataStore.edit { preferences ->
            preferences.setAccentModeEdit(accentMode)
        }
    }

    suspend fun setAppearanceTheme(baseTheme: BaseTheme, accentMode: AccentMode) {
        context.appPrefsDataStore.edit { preferences ->
            preferences.setAppearanceThemeEdit(baseTheme, accentMode)
        }
    }

    suspend fun setTextSizeMode(mode: TextSizeMode) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[textSizeModeKey] = mode.storageValue
        }
    }

    // Normalizes before storing, so the persisted value is already normalized when it is read
    // back.
    suspend fun setInterfaceScale(scale: Float) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[interfaceScaleKey] = normalizedInterfaceScaleSelection(scale)
        }
    }

    // Null and blank both remove the key, so readers see null in either case.
    suspend fun setProfileAvatarUri(uri: String?) {
        context.appPrefsDataStore.edit { preferences ->
            if (uri.isNullOrBlank()) {
                preferences.remove(profileAvatarUriKey)
            } else {
                preferences[profileAvatarUriKey] = uri
            }
        }
    }

    suspend fun setReduceAnimations(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[reduceAnimationsKey] = enabled
        }
    }

    // Each toggle is its own transaction. Several toggles set by separate calls are written
    // separately, and observers may see the states in between.
    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[notificationsEnabledKey] = enabled
        }
    }

    suspend fun setChatReplies(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[chatRepliesKey] = enabled
        }
    }

    suspend fun setTaskReminders(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[taskRemindersKey] = enabled
        }
    }

    suspend fun setCompletedTasks(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[completedTasksKey] = enabled
        }
    }

    suspend fun setReports(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[reportsKey] = enabled
        }
    }

    suspend fun setConnectionErrors(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[connectionErrorsKey] = enabled
        }
    }

    // Both keys change in one transaction, so observers see the flag and the service list change
    // together.
    suspend fun finishAgentSetup(connectedServices: Set<AgentIntegrationType>) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentSetupCompletedKey] = true
            preferences[agentConnectedServicesKey] = encodeAgentIntegrationTypes(connectedServices)
        }
    }

    // Writes false explicitly instead of removing the flag. With the services key removed,
    // connectedServices decodes to an empty set.
    suspend fun resetAgentSetup() {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentSetupCompletedKey] = false
            preferences.remove(agentConnectedServicesKey)
        }
    }

    suspend fun setAgentConnectedServices(connectedServices: Set<AgentIntegrationType>) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentConnectedServicesKey] = encodeAgentIntegrationTypes(connectedServices)
        }
    }

    suspend fun setAgentCommunicationStyle(style: AgentCommunicationStyle) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentCommunicationStyleKey] = style.storageValue
        }
    }

    /**
     * Null and blank input remove the key (automatic voice) instead of storing it. For example,
     * "  " removes the key, while " Anna " is stored as "Anna".
     */
    suspend fun setFentatroVoiceName(voiceName: String?) {
        context.appPrefsDataStore.edit { preferences ->
            preferences.setFentatroVoiceNameEdit(voiceName, this)
        }
    }

    suspend fun setAgentAutomationLevel(level: AgentAutomationLevel) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentAutomationLevelKey] = level.storageValue
        }
    }

    suspend fun setAgentCriticalNotifications(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentCriticalNotificationsKey] = enabled
        }
    }

    suspend fun setAgentRecommendationNotifications(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentRecommendationNotificationsKey] = enabled
        }
    }

    suspend fun setAgentDailySummaryNotifications(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentDailySummaryNotificationsKey] = enabled
        }
    }

    suspend fun setAgentIntegrationNotifications(enabled: Boolean) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentIntegrationNotificationsKey] = enabled
        }
    }

    // This when has no else branch, so a new AgentIntegrationType entry fails to compile until it
    // is mapped to a key. That key must also be read in decodeAgentPreferences and removed in
    // clearUserDataSettings.
    suspend fun setAgentServiceNotifications(type: AgentIntegrationType, enabled: Boolean) {
        val key = when (type) {
            AgentIntegrationType.TELECOM -> agentTelecomNotificationsKey
            AgentIntegrationType.MAIL -> agentMailNotificationsKey
            AgentIntegrationType.CALENDAR -> agentCalendarNotificationsKey
            AgentIntegrationType.HEALTH -> agentHealthNotificationsKey
        }
        context.appPrefsDataStore.edit { preferences ->
            preferences[key] = enabled
        }
    }

    // All three values change in one transaction; start and end are stored exactly as given, with
    // no parsing.
    suspend fun setAgentQuietHours(enabled: Boolean, start: String, end: String) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentQuietHoursEnabledKey] = enabled
            preferences[agentQuietHoursStartKey] = start
            preferences[agentQuietHoursEndKey] = end
        }
    }

    suspend fun setAgentScenario(scenario: AgentScenario) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentScenarioKey] = scenario.storageValue
        }
    }

    suspend fun setAgentDashboardLayout(layout: AgentDashboardLayout) {
        context.appPrefsDataStore.edit { preferences ->
            preferences[agentDashboardLayoutKey] = encodeAgentDashboardLayout(layout)
        }
    }

    suspend fun setCalendarWidgetPreferences(preferences: CalendarWidgetPreferences) {
        context.appPrefsDataStore.edit { stored ->
            stored[calendarWidgetPreferencesKey] = encodeCalendarWidgetPreferences(preferences)
        }
    }

    // Removed keys fall back to the decoder defaults, while strict mode and the axes prompt are
    // written false. The theme, text size, interface scale and reduce-animations keys are not
    // touched, so appearance settings survive. A new user-data key must be added here to be
    // cleared.
    suspend fun clearUserDataSettings() {
        context.appPrefsDataStore.edit { preferences ->
            preferences.remove(factSheetLastShownKey)
            preferences[strictModeKey] = false
            preferences[axesPromptDoneKey] = false
            preferences.remove(profileAvatarUriKey)
            preferences.remove(legacyPanelTransparencyKey)
            preferences.remove(notificationsEnabledKey)
            preferences.remove(chatRepliesKey)
            preferences.remove(taskRemindersKey)
            preferences.remove(completedTasksKey)
            preferences.remove(reportsKey)
            preferences.remove(connectionErrorsKey)
            preferences.remove(agentSetupCompletedKey)
            preferences.remove(agentConnectedServicesKey)
            preferences.remove(agentCommunicationStyleKey)
            preferences.remove(fentatroVoiceNameKey)
            preferences.remove(agentAutomationLevelKey)
            preferences.remove(agentCriticalNotificationsKey)
            preferences.remove(agentRecommendationNotificationsKey)
            preferences.remove(agentDailySummaryNotificationsKey)
            preferences.remove(agentIntegrationNotificationsKey)
            preferences.remove(agentTelecomNotificationsKey)
            preferences.remove(agentMailNotificationsKey)
            preferences.remove(agentCalendarNotificationsKey)
            preferences.remove(agentHealthNotificationsKey)
            preferences.remove(agentQuietHoursEnabledKey)
            preferences.remove(agentQuietHoursStartKey)
            preferences.remove(agentQuietHoursEndKey)
            preferences.remove(agentScenarioKey)
            preferences.remove(agentDashboardLayoutKey)
            preferences.remove(calendarWidgetPreferencesKey)
        }
    }

    // Reports followsSystemTheme as decoded, with WHITE as the base in that case; consumers
    // resolve it through resolvedBaseTheme. Unlike the interfaceScale flow, this passes the
    // default scale through normalization too.
    private fun decodeAppearancePreferences(preferences: Preferences): AppearancePreferences {
        val resolved = decodeAppearanceTheme(
            baseThemeRaw = preferences[baseThemeKey],
            accentModeRaw = preferences[accentModeKey],
            legacyThemeModeRaw = preferences[themeModeKey],
        )
        return AppearancePreferences(
            baseTheme = resolved.baseTheme,
            accentMode = resolved.accentMode,
            followsSystemTheme = resolved.followsSystemTheme,
            textSizeMode = TextSizeMode.fromStorage(preferences[textSizeModeKey]),
            interfaceScale = normalizedInterfaceScaleSelection(
                preferences[interfaceScaleKey] ?: DEFAULT_INTERFACE_SCALE_SELECTION,
            ),
            reduceAnimations = preferences[reduceAnimationsKey] ?: false,
        )
    }

    // Defaults for absent keys: setup incomplete, no services, every notification category on, and
    // quiet hours off from 22:00 to 08:00. Enum and encoded fields fall back through their own
    // fromStorage and decode functions.
    private fun decodeAgentPreferences(preferences: Preferences): AgentPreferences = AgentPreferences(
        setupCompleted = preferences[agentSetupCompletedKey] ?: false,
        connectedServices = decodeAgentIntegrationTypes(preferences[agentConnectedServicesKey]),
        communicationStyle = AgentCommunicationStyle.fromStorage(preferences[agentCommunicationStyleKey]),
        automationLevel = AgentAutomationLevel.fromStorage(preferences[agentAutomationLevelKey]),
        criticalNotifications = preferences[agentCriticalNotificationsKey] ?: true,
        recommendationNotifications = preferences[agentRecommendationNotificationsKey] ?: true,
        dailySummaryNotifications = preferences[agentDailySummaryNotificationsKey] ?: true,
        integrationNotifications = preferences[agentIntegrationNotificationsKey] ?: true,
        telecomNotifications = preferences[agentTelecomNotificationsKey] ?: true,
        mailNotifications = preferences[agentMailNotificationsKey] ?: true,
        calendarNotifications = preferences[agentCalendarNotificationsKey] ?: true,
        healthNotifications = preferences[agentHealthNotificationsKey] ?: true,
        quietHoursEnabled = preferences[agentQuietHoursEnabledKey] ?: false,
        quietHoursStart = preferences[agentQuietHoursStartKey] ?: "22:00",
        quietHoursEnd = preferences[agentQuietHoursEndKey] ?: "08:00",
        scenario = AgentScenario.fromStorage(preferences[agentScenarioKey]),
        dashboardLayout = decodeAgentDashboardLayout(preferences[agentDashboardLayoutKey]),
        calendarWidgetPreferences = decodeCalendarWidgetPreferences(preferences[calendarWidgetPreferencesKey]),
    )
}
