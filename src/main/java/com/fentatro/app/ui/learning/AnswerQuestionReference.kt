/*
 * Wraps a KnowledgeTrainerViewModel as a plain two-argument function that passes a question id and
 * the chosen index on to answerQuestion.
 */
package com.fentatro.app.ui.learning

internal class AnswerQuestionReference(
    private val viewModel: KnowledgeTrainerViewModel,
) : (String, Int) -> Unit {
    override fun invoke(
        questionId: String,
        selectedIndex: Int,
    ) {
        viewModel.answerQuestion(questionId, selectedIndex)
    }
}
