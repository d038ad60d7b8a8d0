/*
 * Drives the gallery through AppUnderTest. openGallery sends chat prompts to the backend, signs in
 * and opens the gallery from the Ещё tab. Each test then works the viewer's menu, the trash,
 * sorting, pinning, renaming and collections by tags, texts and content descriptions. tileTitles
 * reads each tile's title so order can be checked. PhoneMediaStore keeps what a save writes in a
 * static list, and serverMediaCount asks the backend for its media so deletions are checked on the
 * server too.
 */
package com.fentatro.app.ui.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import com.fentatro.app.AppUnderTest
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The gallery's jobs from the More tab: the viewer's menu, the trash, and the grid's controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MediaGalleryJobsTest {
    /**
     * A new AppUnderTest per test; every helper below goes through it.
     */
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun itemIsTrashedFromTheViewerAndRestoredFromTheTrash() {
        // One prompt gives one tile, so deleting it from the viewer leaves the created list empty.
        openGallery("Нарисуй кота")
        app.tapTag("media-tile")
        viewerAction("Удалить")
        app.waitForText("Здесь появятся созданные изображения и видео")

        // In the trash, a long press selects the tile so restore appears. Restoring empties the
        // trash and puts the tile back under Создано.
        app.tapText("Корзина")
        app.waitForTag("media-tile")
        app.tags("media-tile").onFirst().performTouchInput { longClick() }
        app.tapText("Восстановить")
        app.waitForText("Корзина пуста")
        app.tapText("Создано")
        app.waitForTag("media-tile")
    }

    @Test
    fun viewerSavesSharesAndReusesThePrompt() {
        // files lives in a companion object and outlasts a test, so it is cleared first. Otherwise
        // a save from an earlier test would make single() below fail.
        PhoneMediaStore.files.clear()
        // Registered under MediaStore.AUTHORITY so the viewer's save inserts into PhoneMediaStore.
        Robolectric.setupContentProvider(PhoneMediaStore::class.java, MediaStore.AUTHORITY)
        openGallery("Нарисуй кота")
        app.tapTag("media-tile")
        viewerAction("Сохранить")
        // The menu closes once an item is chosen.
        app.waitUntil { app.texts("Поделиться").fetchSemanticsNodes().isEmpty() }
        // The toast reports how many items were saved, here 1.
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "Сохранено: 1" }
        // single() also fails if the save made more than one insert. Only the first four bytes are
        // compared with PNG_SIGNATURE.
        assertEquals(PNG_SIGNATURE.toList(), PhoneMediaStore.saved.single().take(4))

        viewerAction("Поделиться")
        // generateSequence takes started intents until none is left, so every intent since the
        // last read is checked for a chooser.
        app.waitUntil { generateSequence { shadowOf(app.application).nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER } }

        // Reusing the prompt opens the chat composer with the prompt's text in it.
        viewerAction("Повторить запрос")
        app.waitForTag("chat-composer")
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and hasText("кота", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun trashDeletesForGoodEmptiesAndKeepsItsRetention() {
        // Two prompts give two tiles. The long press starts selection on the first and the tap
        // adds the last, so both go to the trash.
        openGallery("Нарисуй кота", "Нарисуй собаку")
        app.waitUntil { app.tags("media-tile").fetchSemanticsNodes().size == 2 }
        app.tags("media-tile").onFirst().performTouchInput { longClick() }
        app.tags("media-tile").onLast().performClick()
        app.tapText("В корзину")
        app.tapText("Корзина")
        app.waitUntil { app.tags("media-tile").fetchSemanticsNodes().size == 2 }

        // The retention line opens the choice of periods, and picking 7 days changes the line's
        // text.
        app.tapText("Файлы удаляются навсегда через 30 дн.")
        app.tapText("7 дн.")
        app.waitForText("Файлы удаляются навсегда через 7 дн.")

        app.tags("media-tile").onFirst().performTouchInput { longClick() }
        app.tapText("Удалить навсегда")
        // Deleting one of the two for good leaves one item on the server. Emptying the trash,
        // confirmed in its dialog, leaves none.
        app.waitUntil { serverMediaCount() == 1 }
        app.tapText("Очистить")
        app.compose.onNode(hasText("Очистить") and hasAnyAncestor(isDialog())).performClick()
        app.waitForText("Корзина пуста")
        app.waitUntil { serverMediaCount() == 0 }
    }

    @Test
    fun gridIsSortedPinnedRenamedAndCollected() {
        openGallery("Нарисуй кота", "Нарисуй собаку")
        app.waitUntil { app.tags("media-tile").fetchSemanticsNodes().size == 2 }
        // Newest first by default, so the later prompt leads. substringAfterLast(' ') keeps each
        // title's last word.
        assertEquals(listOf("собаку", "кота"), tileTitles().map { it.substringAfterLast(' ') })

        app.tapDescription("Сначала новые")
        app.tapText("Сначала старые")
        // Oldest first puts the earlier prompt's tile first.
        app.waitUntil { tileTitles().first().endsWith("кота") }

        // The newest first again, with the older one pinned ahead of it.
        app.tapDescription("Сначала старые")
        app.tapText("Сначала новые")
        // With newest first, the last tile is the older one. Pinning it puts it ahead of the newer
        // tile.
        app.tags("media-tile").onLast().performTouchInput { longClick() }
        app.tapDescription("Ещё")
        app.tapText("Закрепить")
        app.waitUntil { tileTitles().first().endsWith("кота") }

        app.tags("media-tile").onFirst().performTouchInput { longClick() }
        app.tapDescription("Ещё")
        app.tapText("Переименовать")
        // performTextReplacement replaces the whole field, so the title becomes exactly the typed
        // text.
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Мой кот")
        app.tapText("Сохранить")
        app.waitUntil { tileTitles().first() == "Мой кот" }

        app.tags("media-tile").onFirst().performTouchInput { longClick() }
        app.tapDescription("Ещё")
        app.tapText("Коллекция")
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Звери")
        app.tapText("Готово")
        // The chips scroll on a narrow screen: the collection's chip lies past the favourites.
        app.texts("Звери").onFirst().performScrollTo().performClick()
        // Filtering by the new collection leaves only the renamed tile.
        app.waitUntil { tileTitles() == listOf("Мой кот") }
    }

    @Test
    fun aTileTappedAfterTheSortOpensItsOwnItem() {
        openGallery("Нарисуй кота", "Нарисуй собаку")
        app.waitUntil { app.tags("media-tile").fetchSemanticsNodes().size == 2 }
        app.tapDescription("Сначала новые")
        app.tapText("Сначала старые")
        app.waitUntil { tileTitles().first().endsWith("кота") }

        // The dialog must show this tile's own item, not the item that held this position before
        // the sort.
        app.tags("media-tile").onFirst().performClick()
        app.waitUntil { app.compose.onAllNodes(hasText("кота", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openGallery(vararg prompts: String) {
        // Each prompt is sent before sign-in, so the gallery holds one item per prompt when it
        // opens.
        prompts.forEach { app.backend("POST", "/api/chat/send", """{"message":"$it"}""") }
        app.signIn()
        app.launch()
        app.openTab("Ещё")
        app.tapText("Галерея")
        // Waits for at least one tile so every caller starts with a loaded grid.
        app.waitForTag("media-tile")
    }

    private fun viewerAction(label: String) {
        // Opens the viewer's overflow menu, found by its content description, then picks the
        // labelled item.
        app.tapDescription("Ещё")
        app.tapText(label)
    }

    /**
     * Each title is the first content description among a tile's children. firstNotNullOf throws
     * if no child has one.
     */
    private fun tileTitles(): List<String> = app.tags("media-tile").fetchSemanticsNodes().map { node ->
        node.children.firstNotNullOf { child ->
            child.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { null }?.firstOrNull()
        }
    }

    /** The phone's media store, as far as a save uses it: a row per insert, which keeps the bytes written to it. */
    class PhoneMediaStore : ContentProvider() {
        override fun onCreate(): Boolean = true

        /**
         * Each insert gets an id equal to the number of rows so far, 0 for the first. The shadow
         * resolver then hands out that row's buffer, so whatever the save writes to the returned
         * uri stays in files.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val row = ContentUris.withAppendedId(uri, files.size.toLong())
            val bytes = ByteArrayOutputStream().also { files += it }
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { bytes }
            return row
        }

        /**
         * Always reports one row changed, while query and getType return null and delete reports
         * none.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 1

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

        override fun getType(uri: Uri): String? = null

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

        companion object {
            val files = mutableListOf<ByteArrayOutputStream>()
            /**
             * Copies each buffer's bytes at the moment it is read.
             */
            val saved: List<ByteArray> get() = files.map { it.toByteArray() }
        }
    }

    private companion object {
        val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
    }

    /**
     * Reads the length of the backend's items array directly, apart from what the screen shows.
     */
    private fun serverMediaCount(): Int =
        JsonParser.parseString(app.backend("GET", "/api/media")).asJsonObject["items"].asJsonArray.size()
}
