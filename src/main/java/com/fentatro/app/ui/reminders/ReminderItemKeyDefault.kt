/*
 * Item key function that returns null for any reminder item.
 */
package com.fentatro.app.ui.reminders

object ReminderItemKeyDefault : Function1<Any?, Nothing?> {

  override operator fun invoke(item: Any?): Nothing? {
    return null
  }
}
