/*
 * Supplies the milliseconds since boot, counting deep sleep, from SystemClock.
 */
package com.fentatro.app.ui.chat

import android.os.SystemClock

private val ModesMenuElapsedRealtime: () -> Long = SystemClock::elapsedRealtime
