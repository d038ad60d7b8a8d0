/*
 * Computes a card's next review state from its previous state and a rating. Stored fields are
 * first clamped to valid ranges, Again resets progress and retries ten minutes later, and the
 * other ratings grow the interval in days and shift the ease. Results are clamped again and time
 * sums saturate instead of overflowing.
 */
package com.fentatro.app.data.learning

import kotlin.math.roundToInt

const val DEFAULT_STUDY_EASE_FACTOR = 2.5
const val MIN_STUDY_EASE_FACTOR = 1.3
const val MAX_STUDY_EASE_FACTOR = 3.0
const val MAX_STUDY_INTERVAL_DAYS = 36_500

fun scheduleStudyReview(
    previous: SpacedRepetitionState,
    rating: StudyReviewRating,
    reviewedAt: Long
): SpacedRepetitionState {
    val reviewTime = reviewedAt.coerceAtLeast(0L)
    val previousInterval = previous.intervalDays.coerceIn(0, MAX_STUDY_INTERVAL_DAYS)
    // A NaN or infinite ease falls back to 2.5; finite values are clamped to 1.3..3.0.
    val previousEase = previous.easeFactor
        .takeIf { it.isFinite() }
        ?.coerceIn(MIN_STUDY_EASE_FACTOR, MAX_STUDY_EASE_FACTOR)
        ?: DEFAULT_STUDY_EASE_FACTOR
    val previousRepetitions = previous.repetitions.coerceAtLeast(0)
    val previousLapses = previous.lapses.coerceAtLeast(0)
    // Again sets repetitions and interval to 0, lowers ease by 0.2 with a floor of 1.3, and counts
    // a lapse; ease 2.5 becomes 2.3.
    if (rating == StudyReviewRating.Again) {
        return SpacedRepetitionState(
            dueAt = reviewTime.saturatingPlus(AGAIN_DELAY_MILLIS),
            intervalDays = 0,
            easeFactor = (previousEase - 0.2).coerceAtLeast(MIN_STUDY_EASE_FACTOR),
            repetitions = 0,
            lapses = previousLapses.saturatingIncrement()
        )
    }
    val nextRepetitions = previousRepetitions.saturatingIncrement()
    val (rawInterval, nextEase) = when (rating) {
        StudyReviewRating.Hard -> {
            // Hard turns a 10-day interval into 12 and gives a new card 1 day; ease drops by 0.15.
            val raw = if (previousInterval == 0) 1 else (previousInterval * 1.2).roundToInt()
            raw to (previousEase - 0.15)
        }
        StudyReviewRating.Good -> {
            // Good gives 1 day, then 3, then interval times ease: 3 days at 2.5 is 7.5, rounded to
            // 8.
            val raw = when {
                previousRepetitions == 0 -> 1
                previousRepetitions == 1 -> 3
                else -> (previousInterval.coerceAtLeast(1) * previousEase).roundToInt()
            }
            raw to previousEase
        }
        StudyReviewRating.Easy -> {
            // Easy gives a new card 4 days, later interval times ease times 1.3 but at least one
            // day more: 10 days at 2.5 gives 33.
            val raw = if (previousRepetitions == 0) {
                4
            } else {
                (previousInterval.coerceAtLeast(1) * previousEase * 1.3)
                    .roundToInt()
                    .coerceAtLeast(previousInterval.coerceAtLeast(1) + 1)
            }
            raw to (previousEase + 0.15)
        }
        // Unreachable because Again returned earlier; it keeps the when exhaustive.
        StudyReviewRating.Again -> error("Handled above")
    }
    // Any rating other than Again is due at least one day later and at most 36,500 days.
    val nextInterval = rawInterval.coerceIn(1, MAX_STUDY_INTERVAL_DAYS)
    return SpacedRepetitionState(
        dueAt = reviewTime.saturatingPlus(nextInterval.toLong() * DAY_MILLIS),
        intervalDays = nextInterval,
        easeFactor = nextEase.coerceIn(MIN_STUDY_EASE_FACTOR, MAX_STUDY_EASE_FACTOR),
        repetitions = nextRepetitions,
        lapses = previousLapses
    )
}

/**
 * Both callers pass a non-negative increment, so the check only guards the upper bound.
 */
private fun Long.saturatingPlus(increment: Long): Long =
    if (this > Long.MAX_VALUE - increment) Long.MAX_VALUE else this + increment

private fun Int.saturatingIncrement(): Int = if (this == Int.MAX_VALUE) this else this + 1

private const val DAY_MILLIS = 24L * 60L * 60L * 1_000L
private const val AGAIN_DELAY_MILLIS = 10L * 60L * 1_000L
