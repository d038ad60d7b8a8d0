package com.fentatro.app.ui.webpair

import android.Manifest
import com.fentatro.app.AppUnderTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The web-pair scanner, opened from the More tab's QR button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebPairScannerJobsTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun withTheCameraAllowedTheScannerRunsItsCameraPath() {
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        app.signIn()
        app.launch()
        app.openTab("Ещё")
        app.tapDescription("Подключить веб по QR-коду")
        app.waitForText("Сосканируй QR с web.pairing.example")

        // ML Kit's scanner is made; the host has no camera, so the app's own overlay offers a retry.
        app.waitForText("Камера недоступна")
        app.waitForText("Повторить")
    }
}
