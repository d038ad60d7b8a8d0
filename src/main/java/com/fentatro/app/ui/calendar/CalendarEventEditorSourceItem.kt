/*
 * Builds each chip of a lazy calendar picker from a shared source list and editor state, passing
 * only the tapped source's id back to the caller.
 */
package com.fentatro.app.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fentatro.app.domain.models.CalendarSource

// Renders one selectable calendar chip for the source at the given index
class CalendarEventEditorSourceItem(
  private val items: List<CalendarSource>,
  private val editor: CalendarEventEditorState,
  private val canManage: Boolean,
  private val onCalendarChange: Function1<Long, Unit>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
      // The index must lie within items, or get throws.
      val source = items.get(index)
      // The chip is highlighted only when its id matches the editor's calendarId, and it is
      // disabled while the editor is busy or canManage is false.
      CalendarSourceChip(
        source = source,
        selected = editor.calendarId == source.id,
        enabled = canManage && !editor.busy,
        onClick = { onCalendarChange(source.id) },
      )
    }
}
