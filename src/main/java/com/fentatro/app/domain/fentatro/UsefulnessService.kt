/*
 * Builds a setup checklist from the profile, health, calendar, Gmail and notification settings,
 * with one item per source in a fixed order. snapshot reads each source, turns each one into a
 * SetupChecklistItem through makeItem, picks the first incomplete item, and asks assistantLine for
 * the matching prompt. Only the injected dependencies are stored, so each call reflects the
 * current settings.
 */
package com.fentatro.app.domain.fentatro

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.gmail.GmailRepository
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.domain.brief.runCatchingCancellable
import com.fentatro.app.domain.health.HealthInsightService
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UsefulnessService @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val gmailRepository: GmailRepository,
    private val calendarRepository: CalendarRepository,
    private val healthInsightService: HealthInsightService,
    @ApplicationContext private val context: Context
) {
    /**
     * Returns the five items with the number completed, the first incomplete item and its prompt.
     */
    suspend fun snapshot(): UsefulnessSnapshot {
        // A failed profile read leaves null, which the morning item treats as switched off. Its
        // time is shown only when morningBriefEnabled is true, which also means profile is
        // non-null there.
        val profile = runCatchingCancellable { profileRepository.getProfile() }.getOrNull()
        // A failed check counts as not connected.
        val healthConnected = runCatchingCancellable { healthInsightService.isConnected() }.getOrDefault(false)
        // When the status is connected and has a non-blank email, the Gmail value shows that
        // email. When it is connected with a blank email, it shows the generic connected text. A
        // null or disconnected status shows the not-connected text.
        val gmailStatus = runCatchingCancellable { gmailRepository.status() }.getOrNull()
        // Read straight from the system notification setting, with no failure wrapper.
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()

        // List order sets which step is suggested next: health, calendar, Gmail, morning rhythm,
        // notifications.
        val items = listOf(
            makeItem(
                id = "health",
                title = "Здоровье",
                value = if (healthConnected) "подключено" else "не подключено",
                isComplete = healthConnected,
                actionTitle = "Подключить",
                action = SetupAction.HEALTH,
                ctaTitle = "Подключить здоровье",
            ),
            makeItem(
                id = "calendar",
                title = "Календарь",
                value = if (calendarRepository.isConnected()) "подключён" else "не подключён",
                isComplete = calendarRepository.isConnected(),
                actionTitle = "Подключить",
                action = SetupAction.CALENDAR,
                ctaTitle = "Подключить календарь",
            ),
            makeItem(
                id = "gmail",
                title = "Почта",
                value = gmailStatus?.takeIf { it.connected }?.email?.takeUnless { it.isNullOrBlank() }
                    ?: if (gmailStatus?.connected == true) "подключена" else "не подключена",
                isComplete = gmailStatus?.connected == true,
                actionTitle = "Подключить",
                action = SetupAction.GMAIL,
                ctaTitle = "Подключить Gmail",
            ),
            makeItem(
                id = "morning",
                title = "Утренний ритм",
                value = if (profile?.morningBriefEnabled == true) "включён в ${profile.morningBriefTime}" else "выключен",
                isComplete = profile?.morningBriefEnabled == true,
                actionTitle = "Включить",
                action = SetupAction.MORNING_RHYTHM,
                ctaTitle = "Включить утренний ритм",
            ),
            makeItem(
                id = "notifications",
                title = "Уведомления",
                value = if (notificationsEnabled) "включены" else "не включены",
                isComplete = notificationsEnabled,
                actionTitle = "Включить",
                action = SetupAction.NOTIFICATIONS,
                ctaTitle = "Включить уведомления",
            ),
        )

        // For example, if health is connected but the calendar is not, this picks the calendar
        // item even when Gmail is also missing. It is null when all five items are complete.
        val nextIncompleteItem = items.firstOrNull { !it.isComplete }

        return UsefulnessSnapshot(
            items = items,
            completedCount = items.count { it.isComplete },
            assistantLine = assistantLine(nextIncompleteItem),
            nextIncompleteItem = nextIncompleteItem,
        )
    }

    /**
     * Completed items drop actionTitle and action so that no setup button is offered, while
     * ctaTitle is kept in both states.
     */
    private fun makeItem(
        id: String,
        title: String,
        value: String,
        isComplete: Boolean,
        actionTitle: String,
        action: SetupAction,
        ctaTitle: String,
    ): SetupChecklistItem {
        return SetupChecklistItem(
            id = id,
            title = title,
            value = value,
            isComplete = isComplete,
            actionTitle = if (isComplete) null else actionTitle,
            action = if (isComplete) null else action,
            ctaTitle = ctaTitle,
        )
    }

    /**
     * next is null only when nothing is incomplete; otherwise its action is non-null, because
     * makeItem keeps the action only for incomplete items. The when has no else branch, so any new
     * SetupAction constant needs a branch here before the code compiles.
     */
    private fun assistantLine(next: SetupChecklistItem?): String {
        return when (next?.action) {
            null -> "Всё настроено, спрашивай что угодно."
            SetupAction.PROFILE -> "Укажи имя и город — буду точнее в ответах и отчётах."
            SetupAction.ADD_FACTS -> "Расскажи пару фактов о себе — буду меньше переспрашивать."
            SetupAction.HEALTH -> "Подключи здоровье — смогу учитывать сон и активность."
            SetupAction.CALENDAR -> "Подключи календарь — смогу напоминать о встречах."
            SetupAction.GMAIL -> "Подключи Gmail — смогу искать письма и напоминать о важном."
            SetupAction.MORNING_RHYTHM -> "Включи утренний ритм — буду присылать короткий отчёт."
            SetupAction.EVENING_RHYTHM -> "Включи вечерний ритм — помогу закрыть день спокойно."
            SetupAction.NOTIFICATIONS -> "Включи уведомления — смогу напоминать вовремя."
        }
    }
}
