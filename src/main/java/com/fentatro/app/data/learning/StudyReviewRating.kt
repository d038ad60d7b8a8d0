/*
 * Four possible outcomes of a review, with ordinals following declaration order.
 */
package com.fentatro.app.data.learning

enum class StudyReviewRating { Again, Hard, Good, Easy }
