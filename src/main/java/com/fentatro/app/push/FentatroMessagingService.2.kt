/*
 * Decides whether an incoming push is kept in the in-app feed and whether it also raises a system
 * notification. Lower-cased type and action text is matched by substring against keyword groups,
 * and the first group that matches picks the user toggle that applies.
 * resolvePushNotificationPolicy runs that gate first, then infers an integration service and a
 * category from the same strings and checks them against the agent preferences. Quiet hours and
 * foreground state only withhold the system notification, so a push shown as a system notification
 * is always also stored in the feed.
 */
package com.fentatro.app.push

import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.prefs.NotificationPreferences
import java.time.LocalTime
import java.util.Locale

const val EXTRA_PUSH_NOTIFICATION_ID = "fentatro_push_notification_id"
const val EXTRA_PUSH_SENT_AT = "fentatro_push_sent_at"

/**
 * The first matching group wins, so order matters: type "task_reminder" with action "done" hits
 * the reminder group before the completed group, so taskReminders decides. A type that matches no
 * group is shown whenever notifications are enabled at all.
 */
internal fun shouldDisplayNotification(
    preferences: NotificationPreferences,
    type: String,
    action: String = "",
): Boolean {
    if (!preferences.enabled) return false
    // Joining type and action lets a keyword match in either part; an empty action only leaves a
    // trailing space.
    val normalized = "$type $action".lowercase(Locale.ROOT)
    return when {
        listOf("chat_reply", "answer_ready", "reply_ready").any { normalized.contains(it) } -> preferences.chatReplies
        listOf("reminder", "task_due", "task_reminder").any { normalized.contains(it) } -> preferences.taskReminders
        listOf("completed", "done", "agent_task").any { normalized.contains(it) } -> preferences.completedTasks
        listOf("brief", "report", "morning", "evening").any { normalized.contains(it) } -> preferences.reports
        listOf("connection", "integration_error", "auth_error", "sync_error").any { normalized.contains(it) } ->
            preferences.connectionErrors
        else -> true
    }
}

/**
 * A foreground app never gets a system notification from this check, whatever the preferences say.
 */
internal fun shouldDisplaySystemNotification(
    preferences: NotificationPreferences,
    type: String,
    action: String = "",
    appInForeground: Boolean,
): Boolean = !appInForeground && shouldDisplayNotification(preferences, type, action)

internal fun resolvePushNotificationPolicy(
    preferences: NotificationPreferences,
    agentPreferences: AgentPreferences,
    type: String,
    action: String = "",
    source: String? = null,
    category: String? = null,
    priority: String? = null,
    appInForeground: Boolean,
    localTime: LocalTime,
): PushNotificationPolicy {
    // A push refused by the basic toggles is not even stored in the feed.
    if (!shouldDisplayNotification(preferences, type, action)) {
        return PushNotificationPolicy(storeInFeed = false, showSystemNotification = false)
    }

    val service = inferAgentPushService(source = source, type = type, action = action)
    val pushCategory = inferAgentPushCategory(
        category = category,
        priority = priority,
        type = type,
        action = action,
        service = service,
    )
    val categoryAllowed = when (pushCategory) {
        AgentPushCategory.CRITICAL -> agentPreferences.criticalNotifications
        AgentPushCategory.DAILY_SUMMARY -> agentPreferences.dailySummaryNotifications
        AgentPushCategory.INTEGRATION -> agentPreferences.integrationNotifications
        AgentPushCategory.RECOMMENDATION -> agentPreferences.recommendationNotifications
        AgentPushCategory.OTHER -> true
    }
    // With no detected service this passes; otherwise the service must be connected and have its
    // own toggle on.
    val serviceAllowed = service == null || (
        service in agentPreferences.connectedServices &&
            agentPreferences.notificationsEnabledFor(service)
        )
    // Before setup is completed the per-service checks are skipped, so pushes for services that
    // are not yet connected still pass.
    val setupAllowedOrBroadcast = !agentPreferences.setupCompleted || serviceAllowed
    // Any push tied to a service also needs integrationNotifications, even if its category is
    // CRITICAL or DAILY_SUMMARY. Example: a critical MAIL push with integrationNotifications off
    // gets show = false.
    val serviceCategoryAllowed = service == null || (
        agentPreferences.integrationNotifications && setupAllowedOrBroadcast
        )
    val show = categoryAllowed &&
        setupAllowedOrBroadcast &&
        serviceCategoryAllowed
    // Critical pushes ignore quiet hours.
    val quietBlocked = agentPreferences.quietHoursEnabled &&
        isWithinQuietHours(localTime, agentPreferences.quietHoursStart, agentPreferences.quietHoursEnd) &&
        pushCategory != AgentPushCategory.CRITICAL

    // storeInFeed ignores foreground state and quiet hours; those two settings only affect the
    // system notification.
    return PushNotificationPolicy(
        storeInFeed = show,
        showSystemNotification = show && !appInForeground && !quietBlocked,
    )
}

/**
 * The window is half-open [start, end). With 22:00–07:00, 23:30 and 06:59 are inside, while 07:00
 * and 12:00 are not. Times that LocalTime.parse rejects, or equal start and end, mean no quiet
 * hours.
 */
internal fun isWithinQuietHours(
    localTime: LocalTime,
    start: String,
    end: String,
): Boolean {
    val startTime = runCatching { LocalTime.parse(start) }.getOrNull() ?: return false
    val endTime = runCatching { LocalTime.parse(end) }.getOrNull() ?: return false
    if (startTime == endTime) return false

    // A range whose start is after its end spans midnight.
    return if (startTime < endTime) {
        localTime >= startTime && localTime < endTime
    } else {
        localTime >= startTime || localTime < endTime
    }
}

/**
 * This when has no else branch, so every AgentIntegrationType entry needs a toggle here for the
 * code to compile.
 */
private fun AgentPreferences.notificationsEnabledFor(service: AgentIntegrationType): Boolean =
    when (service) {
        AgentIntegrationType.TELECOM -> telecomNotifications
        AgentIntegrationType.MAIL -> mailNotifications
        AgentIntegrationType.CALENDAR -> calendarNotifications
        AgentIntegrationType.HEALTH -> healthNotifications
    }

/**
 * Source is checked before the payload. In the source, bare words match; in the payload, only
 * prefixed forms such as "mail_" or specific tokens match. Example: source "gmail" with type
 * "calendar_event" gives MAIL.
 */
private fun inferAgentPushService(
    source: String?,
    type: String,
    action: String,
): AgentIntegrationType? {
    fun hasAny(value: String, vararg keys: String): Boolean = keys.any { value.contains(it) }

    val sourceValue = source.orEmpty().trim().lowercase(Locale.ROOT)
    val payloadValue = "$type $action".trim().lowercase(Locale.ROOT)
    return when {
        hasAny(sourceValue, "telecom", "billing", "isp", "network") -> AgentIntegrationType.TELECOM
        hasAny(sourceValue, "mail", "email", "gmail", "yandex_mail") -> AgentIntegrationType.MAIL
        sourceValue.contains("calendar") -> AgentIntegrationType.CALENDAR
        hasAny(sourceValue, "health", "fitness") -> AgentIntegrationType.HEALTH
        hasAny(payloadValue, "telecom_", "billing_", "isp_", "network_", "low_balance", "outage") ->
            AgentIntegrationType.TELECOM
        hasAny(payloadValue, "mail_", "email_", "important_mail") -> AgentIntegrationType.MAIL
        payloadValue.contains("calendar_") -> AgentIntegrationType.CALENDAR
        hasAny(payloadValue, "health_", "fitness_") -> AgentIntegrationType.HEALTH
        else -> null
    }
}

private fun inferAgentPushCategory(
    category: String?,
    priority: String?,
    type: String,
    action: String,
    service: AgentIntegrationType?,
): AgentPushCategory {
    fun hasAny(value: String, vararg keys: String): Boolean = keys.any { value.contains(it) }

    // Null parts are dropped, so a keyword in category, priority, type or action counts alike;
    // priority "urgent" alone makes a push CRITICAL.
    val value = listOfNotNull(category, priority, type, action)
        .joinToString(" ")
        .lowercase(Locale.ROOT)
    return when {
        hasAny(value, "critical", "urgent", "outage", "service_down") -> AgentPushCategory.CRITICAL
        hasAny(value, "daily_summary", "daily_brief", "morning_brief", "evening_brief", "brief_ready", "report_ready") ->
            AgentPushCategory.DAILY_SUMMARY
        hasAny(value, "recommendation", "suggestion", "insight") -> AgentPushCategory.RECOMMENDATION
        // A detected service makes a push INTEGRATION unless an earlier keyword group already
        // matched.
        service != null || hasAny(value, "integration", "connection", "sync_error", "auth_error") ->
            AgentPushCategory.INTEGRATION
        else -> AgentPushCategory.OTHER
    }
}
