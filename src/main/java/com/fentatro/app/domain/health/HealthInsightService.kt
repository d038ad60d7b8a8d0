package com.fentatro.app.domain.health

import com.fentatro.app.domain.brief.runCatchingCancellable
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Источник health-инсайта. Берёт данные сна и активности из Health Connect,
 * считает недельный тренд и вызывает [HealthInsightRules].
 */
@Singleton
class HealthInsightService @Inject constructor(
    private val healthConnectService: HealthConnectService,
) {

    /** Подключены ли все нужные разрешения Health Connect. */
    suspend fun isConnected(): Boolean = healthConnectService.hasAllPermissions()

    /**
     * Текущий инсайт или null, если Health Connect недоступен.
     * Без разрешений — инсайт-приглашение подключить Health Connect.
     */
    suspend fun currentInsight(): HealthInsight? {
        // Without Health Connect no card is shown at all; the permission prompt only appears where
        // it is available.
        if (!healthConnectService.isAvailable()) return null
        if (!healthConnectService.hasAllPermissions()) return connectInsight()

        // Each read falls back to zero on its own failure, so one failing source still leaves the
        // other three values for the rules.
        val lastNight = runCatchingCancellable { healthConnectService.lastNightSleepMinutes() }.getOrDefault(0)
        // Integer division of a seven-day total, always by seven even if fewer nights were
        // recorded: 2900 minutes gives 414, remainder dropped.
        val weekAvg = runCatchingCancellable { healthConnectService.getSleepForRange(7) / 7 }.getOrDefault(0)
        val todayActive = runCatchingCancellable { healthConnectService.todayActiveCalories() }.getOrDefault(0.0)
        val weekActiveAvg = runCatchingCancellable { healthConnectService.getActiveEnergyForRange(7) / 7.0 }.getOrDefault(0.0)

        return insightFor(lastNight, weekAvg, todayActive, weekActiveAvg)
            ?: analysisInsight() // ровный день — всё равно даём точку входа в аналитику
    }

    /** Вся логика правил — в [HealthInsightRules]. */
    fun insightFor(
        lastNightSleepMinutes: Int,
        weekAvgSleepMinutes: Int,
        todayActiveEnergyKcal: Double,
        weekAvgActiveEnergyKcal: Double,
    ): HealthInsight? = HealthInsightRules.insightFor(
        lastNightSleepMinutes, weekAvgSleepMinutes, todayActiveEnergyKcal, weekAvgActiveEnergyKcal,
    )

    private fun analysisInsight() = HealthInsight(
        kind = HealthInsight.Kind.ANALYSIS,
        icon = "✚",
        title = "Анализ здоровья",
        body = "Тренды сна и активности за неделю",
    )

    private fun connectInsight() = HealthInsight(
        kind = HealthInsight.Kind.CONNECT,
        icon = "+",
        title = "Подключи Health Connect",
        body = "Тогда здесь появится активность и сон",
    )
}
