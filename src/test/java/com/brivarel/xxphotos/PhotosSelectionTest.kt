/*
 * Drives multi-selection in the gallery grid. A long press on a cell enters selection mode, and
 * further clicks toggle cells; toolbar actions then star, move or trash the chosen items. Actions
 * that need the system's consent wait for g.confirm(). After that, each test reads the item's
 * provider row to check its folder, name or trash flag, and ShadowToast for the reported outcome.
 */
package com.brivarel.xxphotos

import android.net.Uri
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosSelectionTest {
    @get:Rule
    val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    /**
     * An Images or Video content URI ends in the numeric row id, which is what a grid cell carries
     * as its description.
     */
    private fun cell(uri: Uri) = compose.onNodeWithContentDescription(uri.lastPathSegment!!)
    /**
     * A long press enters selection mode; plain clicks on cells toggle items only once selection
     * is active.
     */
    private fun select(uri: Uri) = cell(uri).performTouchInput { longClick() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Reads one column of the item's provider row; trashed rows are included, so this works after
     * a delete too.
     */
    private fun LaunchedGallery.column(uri: Uri, name: String) = media.row(uri)!![name]

    @Test
    fun longPressSelectsTapsToggleSelectAllAndCancel() {
        lateinit var a: Uri; lateinit var b: Uri; lateinit var c: Uri
        launchGallery {
            a = addImage("DCIM/Camera/", "a.png", photoTakenAt(2024, 3, 5, 9))
            b = addImage("DCIM/Camera/", "b.png", photoTakenAt(2024, 3, 5, 10))
            c = addImage("DCIM/Camera/", "c.png", photoTakenAt(2024, 3, 5, 11))
        }
        select(a)
        compose.onNodeWithText("已选 1 项").assertExists()
        cell(b).performClick()
        compose.onNodeWithText("已选 2 项").assertExists()
        // Clicking an already selected cell deselects it, so the count goes 1, 2, then back to 1
        // with only b selected.
        cell(a).performClick()
        compose.onNodeWithText("已选 1 项").assertExists()
        cell(a).assertIsNotSelected(); cell(b).assertIsSelected()
        tap("全选")
        compose.onNodeWithText("已选 3 项").assertExists()
        cell(c).assertIsSelected()
        tap("清空")
        compose.onNodeWithText("已选 0 项").assertExists()
        // After clearing, selection mode stays open with zero items, and starring has nothing to
        // act on, so only a toast appears.
        tap("星标")
        assertEquals("请先选择媒体", ShadowToast.getTextOfLatestToast())
        tap("取消")
        // Cancel leaves selection mode entirely: no count label remains and the gallery title is
        // back.
        compose.onNodeWithText("已选", substring = true).assertDoesNotExist()
        compose.onNodeWithText("图库").assertExists()
    }

    @Test
    fun starAndUnstarSelection() {
        lateinit var a: Uri
        launchGallery { a = addImage("DCIM/Camera/", "a.png", photoTakenAt(2024, 3, 5)) }
        // Matches only a node that has both the item id and the starred description, so it exists
        // just while the item shows as starred.
        val starredCell = compose.onNode(hasContentDescription(a.lastPathSegment!!) and hasContentDescription("已星标"))
        select(a); tap("星标")
        assertEquals("已加星标", ShadowToast.getTextOfLatestToast())
        starredCell.assertExists()
        select(a); tap("取消星标")
        assertEquals("已取消星标", ShadowToast.getTextOfLatestToast())
        starredCell.assertDoesNotExist()
    }

    @Test
    fun moveToExistingAlbum() {
        lateinit var a: Uri
        val g = launchGallery {
            a = addImage("DCIM/Camera/", "a.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/Trips/", "t.png", photoTakenAt(2024, 3, 5))
        }
        select(a); tap("移动")
        compose.onNodeWithText("移动到合集").assertExists()
        // Albums follow the newest item first: Trips, then Camera.
        compose.onAllNodesWithContentDescription("移至此合集")[0].performClick()
        // The provider refuses path updates on rows without a write grant, and the grant comes
        // only from confirming the write request, so the move happens here.
        g.confirm()
        // Only the folder changes; the provider stores relative paths with a single trailing
        // slash.
        assertEquals("Pictures/Trips/", g.column(a, "relative_path"))
        assertEquals("已移动 1 / 1 项", ShadowToast.getTextOfLatestToast())
        // Moving it there again asks the system nothing.
        select(a); tap("移动")
        compose.onAllNodesWithContentDescription("移至此合集")[0].performClick()
        assertEquals("所选媒体已在目标合集", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moveToNewAlbumKeepsNamesUnique() {
        lateinit var x: Uri; lateinit var y: Uri; lateinit var z: Uri
        val g = launchGallery {
            x = addImage("DCIM/Camera/", "IMG.png", photoTakenAt(2024, 3, 5, 12))
            y = addImage("Pictures/Trips/", "img.png", photoTakenAt(2024, 3, 5, 11))
            z = addImage("Pictures/Other/", "IMG (2).png", photoTakenAt(2024, 3, 5, 10))
        }
        // Long-pressing x and then selecting all puts three items from three folders into one move
        // to a newly named album.
        select(x); tap("全选"); tap("移动"); tap("新建合集")
        compose.onNodeWithText("合集名称").performTextInput("旅行")
        tap("创建并移动")
        g.confirm()
        // All three rows end up in one folder, with the new album's name nested under
        // DCIM/XPhotos/.
        assertEquals(listOf("DCIM/XPhotos/旅行/"), listOf(x, y, z).map { g.column(it, "relative_path") }.distinct())
        // The expected names treat a case-only difference as a clash. img.png collides with
        // IMG.png, and IMG (2).png is already taken, so y becomes img (3).png. x and z keep their
        // names.
        assertEquals(listOf("IMG.png", "img (3).png", "IMG (2).png"), listOf(x, y, z).map { g.column(it, "_display_name") })
        assertEquals("已移动 3 / 3 项", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trashSelection() {
        lateinit var a: Uri; lateinit var b: Uri; lateinit var c: Uri
        val g = launchGallery {
            a = addImage("DCIM/Camera/", "a.png", photoTakenAt(2024, 3, 5, 9))
            b = addImage("DCIM/Camera/", "b.png", photoTakenAt(2024, 3, 5, 10))
            c = addImage("DCIM/Camera/", "c.png", photoTakenAt(2024, 3, 5, 11))
        }
        // a is long-pressed into the selection and b clicked in, leaving c unselected.
        select(a); cell(b).performClick(); tap("删除")
        g.confirm()
        compose.waitForIdle()
        cell(a).assertDoesNotExist(); cell(b).assertDoesNotExist(); cell(c).assertExists()
        // Trashing hides the cells but keeps the row: is_trashed becomes 1 and the row can still
        // be read.
        assertEquals(1L, g.column(a, "is_trashed"))
        // Selection mode ends after a confirmed delete.
        compose.onNodeWithText("已选", substring = true).assertDoesNotExist()
    }
}
