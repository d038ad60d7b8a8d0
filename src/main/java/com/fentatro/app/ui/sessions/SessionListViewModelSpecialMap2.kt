/*
 * Re-emits each value of the wrapped flow, cast to an iterable of strings, as the set from
 * pendingChatRecoveryAccountHashes; a value that is not an Iterable makes the cast throw and ends
 * collection.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.pendingChatRecoveryAccountHashes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class SessionListViewModelSpecialMap2<T>(
  private val flow: Flow<T>
) : Flow<Set<String>> {
  override suspend fun collect(collector: FlowCollector<Set<String>>) {
    flow.collect {
      collector.emit(pendingChatRecoveryAccountHashes(it as Iterable<String>))
    }
  }
}
