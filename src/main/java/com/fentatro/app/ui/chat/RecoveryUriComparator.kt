/*
 * Orders resolved drafts so those without a recovery URI sort before those with one.
 */
package com.fentatro.app.ui.chat

internal class RecoveryUriComparator : Comparator<ResolvedLocalDraft> {
    override fun compare(left: ResolvedLocalDraft, right: ResolvedLocalDraft): Int =
        compareValues(left.recoveryUri != null, right.recoveryUri != null)
}
