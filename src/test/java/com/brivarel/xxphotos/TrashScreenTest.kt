/*
 * Tests the trash screen, which is opened from the gallery settings. Trashed items are listed by
 * expiry, an item can be restored through the system confirmation, and a toast appears when the
 * restore request cannot be created. Items reach the trash either through add with trashed = true
 * or by trashing in the grid and confirming. The media provider gives each trashed row an expiry
 * of the current second plus 30 days, which is what the ordering depends on. The screen is fixed
 * at 400 by 800 dp.
 */
package com.brivarel.xxphotos

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class TrashScreenTest {
    @get:Rule
    val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    /**
     * Fixed epoch-millis start for dates taken; items are spaced in hours from it.
     */
    private val start = 1_700_000_000_000L
    private val hour = 3_600_000L

    private fun cell(uri: Uri) = compose.onNodeWithContentDescription(uri.lastPathSegment!!)

    private fun openTrash() {
        compose.onNodeWithContentDescription("图库设置").performClick()
        compose.onNodeWithText("回收站").performClick()
        // The trash loads in the background; its loading label disappears when done, waited for up
        // to ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在读取回收站").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun trashListsLatestExpiryFirst() {
        lateinit var shown: Uri
        lateinit var earlier: Uri
        lateinit var later: Uri
        val g = launchGallery {
            later = addImage("DCIM/Camera/", "later.png", start)
            // earlier is trashed at setup, so its expiry is set before the one-second sleep.
            earlier = addImage("DCIM/Camera/", "earlier.png", start + hour, trashed = true)
            shown = addImage("DCIM/Camera/", "shown.png", start + 2 * hour)
        }
        // Expiry is counted in whole seconds: trashing "later" a second on gives it the later expiry.
        Thread.sleep(1_000)
        // later is trashed through the UI only after the sleep, so its expiry comes at least one
        // second after earlier's.
        cell(later).performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        g.confirm()

        openTrash()
        // Latest expiry first: later sits left of earlier even though it was taken an hour before
        // it.
        assertTrue(cell(later).getUnclippedBoundsInRoot().left < cell(earlier).getUnclippedBoundsInRoot().left)
        // shown was never trashed, so the trash has no cell for it.
        compose.onAllNodesWithContentDescription(shown.lastPathSegment!!).assertCountEquals(0)
    }

    @Test
    fun restoredItemLeavesTheTrashAndIsBackInPhotos() {
        lateinit var trashed: Uri
        val g = launchGallery { trashed = addImage("DCIM/Camera/", "back.png", start, trashed = true) }
        openTrash()
        cell(trashed).performClick()
        compose.onNodeWithText("back.png").assertExists()
        compose.onNodeWithText("恢复").performClick()
        // Nothing changes before the system's confirmation.
        assertEquals(1L, g.media.row(trashed)!!["is_trashed"])
        g.confirm()
        // Confirming applies the stored request with is_trashed 0, so the provider clears the flag
        // and renames the hidden trashed file back.
        assertEquals(0L, g.media.row(trashed)!!["is_trashed"])
        compose.waitUntil(10_000) { compose.onAllNodesWithText("回收站为空").fetchSemanticsNodes().isNotEmpty() }

        // System back and then the close button lead out of the trash to the grid, where the
        // restored item's cell is found.
        g.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("回收站为空").assertDoesNotExist()
        compose.onNodeWithContentDescription("关闭").performClick()
        cell(trashed).assertExists()
    }

    @Test
    fun restoreTheSystemCannotStartShowsAToast() {
        lateinit var trashed: Uri
        launchGallery { trashed = addImage("DCIM/Camera/", "stuck.png", start, trashed = true) }
        openTrash()
        cell(trashed).performClick()
        compose.onNodeWithText("stuck.png").assertExists()
        // Replaces the media provider after the trash was read and the item opened; from here
        // every call() throws, so the restore request cannot be created.
        Robolectric.setupContentProvider(RefusingMediaProvider::class.java, MediaStore.AUTHORITY)
        compose.onNodeWithText("恢复").performClick()
        assertEquals("无法发起恢复，请刷新回收站后重试", ShadowToast.getTextOfLatestToast())
        // No request was made, so the item is still listed.
        cell(trashed).assertExists()
    }

    // A media provider that refuses to create any request, standing in for a system that cannot start
    // the restore.
    private class RefusingMediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Throws for every method, including the calls that create trash and write requests.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle = throw IllegalStateException("Request refused")
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
