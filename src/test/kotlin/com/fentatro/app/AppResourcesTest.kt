/*
 * Runs under Robolectric with a plain Application and the "ru" qualifier, so each lookup resolves
 * to the Russian resources. A single test reads the app name and a plural string through the ids
 * in R, and compares both with fixed Russian text.
 */
package com.fentatro.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resources that aapt linked resolve through R.java's pinned ids under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "ru")
class AppResourcesTest {
    @Test
    fun appResourcesResolveThroughPinnedIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Ермолай", context.getString(R.string.app_name))
        // The first 3 selects the plural form for that quantity, and the second 3 is the format
        // argument that becomes the leading number.
        assertEquals(
            "3 непрочитанных",
            context.resources.getQuantityString(R.plurals.widget_today_unread, 3, 3),
        )
    }
}
