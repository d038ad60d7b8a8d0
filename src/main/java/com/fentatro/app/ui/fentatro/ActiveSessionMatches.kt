package com.fentatro.app.ui.fentatro

// True only when the owner has an account and that account is among the active session keys.
internal inline fun activeSessionMatches(
    owner: FentatroAccountRequestOwner,
    activeAccountKeys: Set<String>,
): Boolean = owner.accountKey?.let(activeAccountKeys::contains) == true
