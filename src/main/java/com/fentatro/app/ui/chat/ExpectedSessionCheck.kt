/*
 * Session check that always reports the expected session as active.
 */
package com.fentatro.app.ui.chat

internal suspend fun expectedSessionActiveCheck(): Boolean = true
