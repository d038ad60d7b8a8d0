package com.fentatro.app.ui.calendar

import kotlin.jvm.internal.Lambda

// Maps an item index to the key of the item at that index
class CalendarEventEditorSourceKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when p1 falls outside the items list.
     */
    override operator fun invoke(p1: Int): Any? {
      return key(items.get(p1))
    }
}
