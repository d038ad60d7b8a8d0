/*
 * Forwards each new search text unchanged to the search view model's query update.
 */
package com.fentatro.app.ui.sessions

internal class SearchQueryUpdater(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateQuery(query)
    }
}
