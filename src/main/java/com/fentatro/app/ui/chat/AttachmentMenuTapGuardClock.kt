/*
 * Supplies monotonic milliseconds since boot, including deep sleep, via
 * SystemClock.elapsedRealtime().
 */
package com.fentatro.app.ui.chat

import android.os.SystemClock

internal val attachmentMenuTapGuardClock: () -> Long = { SystemClock.elapsedRealtime() }
