/*
 * Callback that takes a list of interest strings and hands that same list to saveNewsInterests.
 */
package com.fentatro.app.ui.fentatro

internal class SaveNewsInterestsAction(
    private val viewModel: FentatroViewModel,
) : (List<String>) -> Unit {
    override fun invoke(interests: List<String>) {
        viewModel.saveNewsInterests(interests)
    }
}
