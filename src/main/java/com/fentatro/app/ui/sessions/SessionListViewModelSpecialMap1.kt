/*
 * Re-emits each value of the wrapped flow as a map of draft summaries, and substitutes an empty
 * map whenever a value is null or not a Map.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.ChatDraftSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class SessionListViewModelSpecialMap1<T>(
  private val flow: Flow<T>
) : Flow<Map<String, ChatDraftSummary>> {
  override suspend fun collect(collector: FlowCollector<Map<String, ChatDraftSummary>>) {
    flow.collect {
      collector.emit((it as? Map<String, ChatDraftSummary>) ?: emptyMap())
    }
  }
}
