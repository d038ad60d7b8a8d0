/*
 * Turns last night's sleep and today's active energy, each compared with a weekly average, into at
 * most one insight. Sleep is checked first and takes priority. The activity check runs only when
 * no sleep insight applies. Both insights attach the same Russian-language analysis prompt built
 * from the four input values.
 */
package com.fentatro.app.domain.health

/**
 * Pure rules: health metrics -> insight.
 */
object HealthInsightRules {
    private const val ACTIVITY_DELTA_THRESHOLD = 10.0

    fun insightFor(
        lastNightSleepMinutes: Int,
        weekAvgSleepMinutes: Int,
        todayActiveEnergyKcal: Double,
        weekAvgActiveEnergyKcal: Double,
    ): HealthInsight? {
        val sleepDelta = lowerPercent(lastNightSleepMinutes.toDouble(), weekAvgSleepMinutes.toDouble())
        // Any positive shortfall triggers the insight: 400 minutes against a 420-minute average
        // qualifies. A zero value on either side makes lowerPercent return null, so control moves
        // on to activity.
        if (sleepDelta != null && lastNightSleepMinutes < weekAvgSleepMinutes) {
            return HealthInsight(
                kind = HealthInsight.Kind.SLEEP,
                icon = "zZ",
                title = "Анализ здоровья",
                body = "Спал меньше обычного — сегодня лучше лечь пораньше",
                detailedPrompt = detailedPrompt(
                    lastNightSleepMinutes,
                    weekAvgSleepMinutes,
                    todayActiveEnergyKcal,
                    weekAvgActiveEnergyKcal,
                ),
            )
        }

        val delta = percentDelta(todayActiveEnergyKcal, weekAvgActiveEnergyKcal)
        // The threshold is strict. 330 kcal against a 300 average gives +10.0 and no insight,
        // while 340 gives about +13.3 and the "above usual" text.
        if (delta != null && kotlin.math.abs(delta) > ACTIVITY_DELTA_THRESHOLD) {
            val body =
                if (delta < 0) {
                    "Активность ниже обычного — подойдёт короткая прогулка"
                } else {
                    "Активность выше обычного — отличный темп"
                }
            return HealthInsight(
                kind = HealthInsight.Kind.ACTIVITY,
                icon = "↗",
                title = "Анализ здоровья",
                body = body,
                detailedPrompt = detailedPrompt(
                    lastNightSleepMinutes,
                    weekAvgSleepMinutes,
                    todayActiveEnergyKcal,
                    weekAvgActiveEnergyKcal,
                ),
            )
        }

        return null
    }

    private fun formatMinutes(minutes: Int): String {
        // 0 gives "0мин", 60 gives "1ч" and 135 gives "2ч 15мин"; negative input is not handled
        // specially.
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "${m}мин"
            m == 0 -> "${h}ч"
            else -> "${h}ч ${m}мин"
        }
    }

    private fun lowerPercent(current: Double, baseline: Double): Int? {
        if (baseline <= 0 || current <= 0 || current >= baseline) return null
        return (((baseline - current) / baseline) * 100).toInt()
    }

    /**
     * Unlike lowerPercent, this returns a signed value and also accepts a current value above the
     * baseline. It is null only when either side is zero or below.
     */
    private fun percentDelta(current: Double, baseline: Double): Double? {
        if (baseline <= 0 || current <= 0) return null
        return ((current - baseline) / baseline) * 100
    }

    /**
     * Energy values are truncated to whole kilocalories, and trimIndent removes the shared
     * indentation of the template.
     */
    private fun detailedPrompt(
        lastNightSleepMinutes: Int,
        weekAvgSleepMinutes: Int,
        todayActiveEnergyKcal: Double,
        weekAvgActiveEnergyKcal: Double,
    ): String =
        """
        Разбери мои данные здоровья и дай практичный вывод на сегодня.

        Данные:
        - сон прошлой ночью: ${formatMinutes(lastNightSleepMinutes)}
        - средний сон за неделю: ${formatMinutes(weekAvgSleepMinutes)}
        - активная энергия сегодня: ${todayActiveEnergyKcal.toInt()} ккал
        - средняя активная энергия за неделю: ${weekAvgActiveEnergyKcal.toInt()} ккал

        Сравни отклонения от нормы, объясни возможные причины и предложи 2-3 осторожных действия без медицинских диагнозов.
        """.trimIndent()
}
