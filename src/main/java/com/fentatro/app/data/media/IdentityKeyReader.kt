/*
 * Exposes the identityKey of a TrashEntry as a function value with the entry as receiver, private
 * to this file.
 */
package com.fentatro.app.data.media

private val trashEntryIdentityKey: TrashEntry.() -> String = TrashEntry::identityKey
