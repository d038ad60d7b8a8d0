package com.fentatro.app.ui.calendar

import kotlin.jvm.internal.Lambda

// Maps an item index to the content type of the item at that index
class CalendarAgendaItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items, or get throws.
     */
    override operator fun invoke(p1: Int): Any? {
      return contentType(items.get(p1))
    }
}
