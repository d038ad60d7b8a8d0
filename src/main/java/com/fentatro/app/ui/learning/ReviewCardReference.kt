/*
 * A function object that forwards a card id and a StudyReviewRating to the view model's
 * reviewCard, so callers can hold it as a plain function type.
 */
package com.fentatro.app.ui.learning

import com.fentatro.app.data.learning.StudyReviewRating

internal class ReviewCardReference(
    private val viewModel: KnowledgeTrainerViewModel,
) : (String, StudyReviewRating) -> Unit {
    override fun invoke(
        cardId: String,
        rating: StudyReviewRating,
    ) {
        viewModel.reviewCard(cardId, rating)
    }
}
