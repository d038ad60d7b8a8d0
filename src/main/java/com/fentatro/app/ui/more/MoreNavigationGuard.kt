/*
 * Boolean latch where tryAcquire succeeds only once until release frees it.
 */
package com.fentatro.app.ui.more

class MoreNavigationGuard {
  private var acquired = false

  fun tryAcquire(): Boolean {
    if (acquired) return false
    acquired = true
    return true
  }

  fun release() {
    acquired = false
  }
}
