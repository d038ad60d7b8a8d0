package com.fentatro.app

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the launcher does, against the backend stand-in, prints the text on the
 * screen and, with `-Dfentatro.screenshot=<file.png>`, writes a picture of it:
 *
 *     mvn -q -o test -Dtest=StartScreenTest -Dfentatro.screenshot=/tmp/start.png
 *
 * `-Dfentatro.login=anna@example.com:anna-pass-1` signs in first (an account of stubs/data/users.json),
 * so the main tabs show instead of the onboarding screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showStartScreen() {
        val standIn = stubs.StandInServer.start(0)
        System.setProperty("fentatro.standin", standIn.url())
        stubs.StandInServer.redirectUrlConnections()
        AppUnderTest().setOnline(true)
        val app = ApplicationProvider.getApplicationContext<FentatroApplication>()
        try {
            System.getProperty("fentatro.login")?.takeIf { it.contains(':') }?.let { login ->
                runBlocking {
                    val repository = app.authRepository.get()
                    repository.login(login.substringBefore(':'), login.substringAfter(':'))
                    repository.markOnboardingCompleted()
                }
            }
            val controller = Robolectric.buildActivity(
                MainActivity::class.java,
                Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name),
            ).create()
            // Under native graphics Robolectric draws the next frame at once, so the splash
            // screen's hold (a pre-draw listener that cancels each draw until the content is
            // ready) would redraw forever; the hold is released up front instead.
            MainActivity::class.java.getDeclaredField("appContentReady").apply { isAccessible = true }
                .setBoolean(controller.get(), true)
            controller.start().postCreate(null).resume().visible()
            try {
                // Lets the start screen load: the startup state, the first frames and the
                // stand-in's answers.
                val deadline = System.currentTimeMillis() + SETTLE_MILLIS
                while (System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L))
                    Thread.sleep(10L)
                }
                compose.waitForIdle()
                val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
                println("Screen text:")
                screenTexts(root).forEach { println("  $it") }
                System.getProperty("fentatro.screenshot")?.takeIf { it.isNotBlank() }?.let { path ->
                    val file = File(path).absoluteFile
                    file.parentFile?.mkdirs()
                    file.outputStream().use { out ->
                        compose.onRoot().captureToImage().asAndroidBitmap()
                            .compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    println("Screenshot: $file")
                }
            } finally {
                controller.pause().stop().destroy()
            }
        } finally {
            standIn.stop()
            System.clearProperty("fentatro.standin")
        }
    }

    /** The texts of the semantics tree, in drawing order, without repeats. */
    private fun screenTexts(node: SemanticsNode): List<String> {
        val texts = mutableListOf<String>()
        fun visit(current: SemanticsNode) {
            current.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            current.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            current.children.forEach(::visit)
        }
        visit(node)
        return texts.filter { it.isNotBlank() }.distinct()
    }

    private companion object {
        const val SETTLE_MILLIS = 4_000L
    }
}
