package com.fentatro.app.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fentatro.app.domain.models.CalendarEvent

// Renders one agenda row for the event at the given index
class CalendarAgendaItemContent(
  private val items: List<CalendarEvent>,
  private val onOpenEvent: Function1<CalendarEvent, Unit>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
      // The event is read once, so the click lambda opens this same event.
      val event = items.get(index)
      CalendarEventRow(
        event = event,
        onClick = { onOpenEvent(event) },
      )
    }
}
