/*
 * Item key function that returns null for any notification item.
 */
package com.fentatro.app.ui.reminders

object NotificationItemKeyDefault : Function1<Any?, Nothing?> {

  override operator fun invoke(item: Any?): Nothing? {
    return null
  }
}
