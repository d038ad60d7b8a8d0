/*
 * A suspending wrapper around refreshWorkspace, launched by refreshPlanIn when plan.workspace is
 * true.
 */
package com.fentatro.app.ui.fentatro

internal suspend fun FentatroViewModel.refreshWorkspaceJob() {
    refreshWorkspace()
}
