/*
 * True only when the owner's non-null account key is in the active set.
 */
package com.fentatro.app.ui.fentatro

private inline fun FentatroAccountRequestOwner.ownsSession(
    activeAccountKeys: Set<String>,
): Boolean = accountKey?.let(activeAccountKeys::contains) == true
