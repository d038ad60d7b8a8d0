/*
 * Passes the plan's forceCurrency flag through to refreshCurrency and does nothing else.
 */
package com.fentatro.app.ui.fentatro

internal suspend fun FentatroViewModel.refreshCurrencyJob(plan: FentatroRefreshPlan) {
    refreshCurrency(plan.forceCurrency)
}
