/*
 * Drives the collections page of a launched gallery over the stubbed media provider and checks the
 * album grid, its two tabs, manage mode, starring, renaming, merging, deleting, creating albums
 * and the shelf's sort and empty-album settings. Each test builds its own volume with
 * launchGallery, opens the page by its tab label and acts through the LaunchedGallery helpers
 * below, which click or long-press a node and then wait until the view model's work has ended.
 * Outcomes are checked on screen, in the "gallery" shared preferences, and in the provider's rows
 * after confirm answers the system dialog that gates moves and trashing.
 */
package com.brivarel.xxphotos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The collections page driven from GalleryActivity. Album names of media folders and many labels
// are hidden (blank) on purpose, so cards are found by their count or by an empty folder's name,
// and blank buttons by role and position.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollectionsScreenTest {
    /**
     * Every test launches its own activity, and tearDown closes it before the next test starts.
     */
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    /**
     * A fixed base time. Items add 1 ms steps to it, so the order of their dates taken is set: a,
     * then b, then v.
     */
    private val t = 1_700_000_000_000L
    /**
     * A getter, so each read fetches the preferences anew and sees what the app committed. The
     * tests preset or read the "starred", "album_sort" and "show_empty_albums" keys here.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("gallery", Context.MODE_PRIVATE)
    /**
     * Builds a matcher for nodes whose semantics role equals r, such as Button or Tab.
     */
    private val role = { r: Role -> SemanticsMatcher.expectValue(SemanticsProperties.Role, r) }
    /**
     * Matches buttons whose text is empty. This takes in the header's cancel and select-all
     * buttons, the add button and the name sheet's confirm button, which the helpers tell apart by
     * index or by a dialog ancestor.
     */
    private val blankButton get() = role(Role.Button) and hasText("")

    /** An album card in the grid, by its visible name or count. */
    private fun card(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
    /**
     * Uses the same matcher as card but returns every match, so a test can prove that a duplicate
     * name added no second card.
     */
    private fun cards(text: String) = compose.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
    /**
     * The blank button that sits inside a dialog, which is the name sheet's confirm button and not
     * one of the header buttons.
     */
    private fun sheetButton() = compose.onNode(blankButton and hasAnyAncestor(isDialog()))
    /**
     * Tabs by order: index 0 lists all albums and index 1 the starred ones, as
     * tabsSwitchBetweenAllAndStarredAlbums checks.
     */
    private fun tab(index: Int) = compose.onAllNodes(role(Role.Tab))[index]

    /**
     * Waiting after each click lets the view model's loading or moving finish before the next
     * assertion reads the screen.
     */
    private fun LaunchedGallery.tap(node: SemanticsNodeInteraction) { node.performClick(); awaitIdle() }
    /**
     * A long press enters manage mode and selects the held card.
     */
    private fun LaunchedGallery.hold(node: SemanticsNodeInteraction) { node.performTouchInput { longClick() }; awaitIdle() }
    private fun LaunchedGallery.openCollections() = tap(compose.onNodeWithText("合集"))
    /**
     * Replaces the whole content of the only text field, so a name typed earlier is overwritten
     * and not appended to.
     */
    private fun LaunchedGallery.typeInSheet(text: String) { compose.onNode(hasSetTextAction()).performTextReplacement(text); awaitIdle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reads the item's relative_path column straight from the provider; the !! fails the test if
     * the row is gone.
     */
    private fun LaunchedGallery.path(uri: Uri) = media.row(uri)!!["relative_path"]

    /**
     * Camera holds two images, so its card reads 2. Clips holds one video and reads 1. The folder
     * created on disk has no media and shows 0. A node with 3, the two albums' items summed, must
     * also be shown.
     */
    @Test fun gridShowsFolderAlbumsWithCoversCountsAndEmptyFolders() {
        val g = launchGallery {
            addImage("DCIM/Camera", "a.png", t, color = Color.RED)
            addImage("DCIM/Camera", "b.png", t + 1, color = Color.RED)
            addVideo("Movies/Clips", "v.mp4", t + 2)
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        card("2").assertIsDisplayed()
        card("1").assertIsDisplayed()
        card("Empty").assert(hasText("0"))
        compose.onNodeWithText("3").assertIsDisplayed()
        // The 2×2 cover: the camera album's first cells show its red pictures, the last cells stay empty.
        val bounds = card("2").fetchSemanticsNode().boundsInWindow
        // The cover is a 2×2 grid, each cell half the card's width, and rows are sampled with a
        // height of cell / 1.35. For a 200 px card a cell is 100 px wide, and row 1 is sampled at
        // top + 100 / 1.35 × 1.5 ≈ top + 111.
        val cell = bounds.width / 2
        // Draws the whole decor view into a fresh bitmap on every call, so each sample sees the
        // latest frame.
        fun pixel(column: Int, row: Int): Int {
            val view = g.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel((bounds.left + cell * (column + 0.5f)).toInt(), (bounds.top + cell / 1.35f * (row + 0.5f)).toInt())
        }
        // Covers are decoded in the background, so this polls for up to 5 s, waiting for idle each
        // time, until the first cell turns red.
        compose.waitUntil(5_000) { g.awaitIdle(); pixel(0, 0) == Color.RED }
        // The album's two red pictures fill both cells of the first row. The second row has no
        // third picture to show, so it is not red.
        assertEquals(Color.RED, pixel(1, 0))
        assertTrue(pixel(0, 1) != Color.RED)
    }

    @Test fun tabsSwitchBetweenAllAndStarredAlbums() {
        // Stars the empty folder before launch, using an id of the form album:volume:relative path
        // with no trailing slash.
        prefs.edit().putStringSet("starred", setOf("album:external_primary:Pictures/Empty")).commit()
        val g = launchGallery {
            addImage("DCIM/Camera", "a.png", t)
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        g.tap(tab(1))
        tab(1).assertIsSelected()
        card("Empty").assertIsDisplayed()
        // The starred tab leaves out the unstarred camera album.
        card("1").assertDoesNotExist()
        g.tap(tab(0))
        card("1").assertIsDisplayed()
        card("Empty").assertIsDisplayed()
    }

    @Test fun manageModeSelectsTogglesSelectsAllAndCancels() {
        val g = launchGallery {
            addImage("DCIM/Camera", "a.png", t)
            addImage("DCIM/Camera", "b.png", t + 1)
            addImage("Pictures/Shots", "c.png", t + 2)
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        g.hold(card("2"))
        card("2").assertIsSelected()
        card("1").assertIsNotSelected()
        g.tap(card("1"))
        card("1").assertIsSelected()
        g.tap(card("1"))
        card("1").assertIsNotSelected()
        // The blank header buttons: cancel, then select all / none.
        g.tap(compose.onAllNodes(blankButton)[1])
        // Select all also takes in the empty album.
        listOf("2", "1", "Empty").forEach { card(it).assertIsSelected() }
        g.tap(compose.onAllNodes(blankButton)[0])
        // After cancel, the cards drop the Selected property entirely instead of reporting it as
        // false, which shows that manage mode has ended.
        card("2").assert(!SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
        compose.onNodeWithText("星标").assertDoesNotExist()
        // Outside manage mode a tap opens the album, and its path DCIM/Camera/ appears.
        g.tap(card("2"))
        compose.onNodeWithText("DCIM/Camera/", substring = true).assertIsDisplayed()
    }

    @Test fun starredAlbumsAreKeptAcrossRestartAndCanBeUnstarred() {
        val g = launchGallery {
            addImage("DCIM/Camera", "a.png", t)
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        g.hold(card("Empty"))
        g.tap(compose.onNodeWithText("星标"))
        // The star is in preferences as soon as the action returns.
        assertEquals(setOf("album:external_primary:Pictures/Empty"), prefs.getStringSet("starred", null))
        // Recreating the activity proves that the starred tab is rebuilt from preferences.
        g.scenario.recreate()
        g.awaitIdle()
        g.tap(tab(1))
        card("Empty").assertIsDisplayed()
        card("1").assertDoesNotExist()
        g.hold(card("Empty"))
        g.tap(compose.onNodeWithText("取消星标"))
        card("Empty").assertDoesNotExist()
        // Unstarring the last album leaves the key stored as an empty set, not removed, because a
        // missing key would read as null here.
        assertEquals(emptySet<String>(), prefs.getStringSet("starred", null))
    }

    @Test fun renamingMovesAnEmptyFolderOnDiskOrTheMediaAfterConfirmation() {
        prefs.edit().putStringSet("starred", setOf("album:external_primary:Pictures/Empty")).commit()
        lateinit var photos: List<Uri>
        val g = launchGallery {
            photos = listOf(addImage("DCIM/Camera", "a.png", t), addImage("DCIM/Camera", "b.png", t + 1))
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        g.hold(card("Empty"))
        g.tap(compose.onNodeWithText("重命名"))
        g.typeInSheet("Holiday")
        g.tap(sheetButton())
        // An empty folder is renamed on disk at once, with no system confirmation.
        assertTrue(File(g.media.root, "Pictures/Holiday").isDirectory)
        assertFalse(File(g.media.root, "Pictures/Empty").exists())
        card("Holiday").assertIsDisplayed()
        assertEquals("已重命名合集", toast())
        // The album keeps its star under its new id.
        assertEquals(setOf("album:external_primary:Pictures/Holiday"), prefs.getStringSet("starred", null))

        g.hold(card("2"))
        g.tap(compose.onNodeWithText("重命名"))
        g.typeInSheet("Trip")
        g.tap(sheetButton())
        // A media album moves only after the system dialog is accepted. Before that, the first
        // photo is still in DCIM/Camera/.
        assertEquals("DCIM/Camera/", g.path(photos[0]))
        g.confirm()
        // Only the last path segment is checked, since the new name replaces just the album
        // folder's own name.
        photos.forEach { assertTrue(g.path(it).toString().endsWith("/Trip/")) }
        assertEquals("已重命名合集", toast())
    }

    @Test fun mergingMovesAlbumsIntoANewOrAnExistingAlbum() {
        lateinit var photos: List<Uri>
        val g = launchGallery {
            photos = listOf(
                addImage("DCIM/Camera", "a.png", t), addImage("DCIM/Camera", "b.png", t + 1),
                addImage("Pictures/Shots", "c.png", t + 2),
            )
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        // The long press selects the camera album (2) and the tap adds Shots (1), so two albums
        // are merged.
        g.hold(card("2"))
        g.tap(card("1"))
        g.tap(compose.onNodeWithText("合并"))
        g.typeInSheet("Merged")
        compose.onNodeWithText("将新建合集「Merged」").assertIsDisplayed()
        g.tap(compose.onNodeWithText("确认合并"))
        g.confirm()
        // A name that matches no album creates a new one under DCIM/XPhotos/, and all three photos
        // move there.
        photos.forEach { assertEquals("DCIM/XPhotos/Merged/", g.path(it)) }
        assertEquals("已合并 2 个合集", toast())
        card("3").assertIsDisplayed()

        g.hold(card("3"))
        g.tap(card("Empty"))
        g.tap(compose.onNodeWithText("合并"))
        // Typing the empty folder's name picks that existing album as the target. The sheet says
        // so, and the photos then move into Pictures/Empty/.
        g.typeInSheet("Empty")
        compose.onNodeWithText("将移入已有合集「Empty」", substring = true).assertIsDisplayed()
        g.tap(compose.onNodeWithText("确认合并"))
        g.confirm()
        photos.forEach { assertEquals("Pictures/Empty/", g.path(it)) }
        // The merged items now show as a card reading 3 under the existing album.
        card("3").assertIsDisplayed()
    }

    @Test fun deletingTrashesAlbumMediaAfterConfirmationAndDropsEmptyAlbumsAtOnce() {
        lateinit var photos: List<Uri>
        val g = launchGallery {
            photos = listOf(addImage("DCIM/Camera", "a.png", t), addImage("DCIM/Camera", "b.png", t + 1))
            File(root, "Pictures/Empty").mkdirs()
        }
        g.openCollections()
        g.hold(card("Empty"))
        // An album with no media is dropped at once, with no confirmation.
        g.tap(compose.onNodeWithText("删除"))
        card("Empty").assertDoesNotExist()
        assertEquals("已删除 1 个合集", toast())

        g.hold(card("2"))
        g.tap(compose.onNodeWithText("删除"))
        // An album with media stays until the trash dialog is accepted, after which each item is
        // flagged is_trashed = 1.
        card("2").assertExists()
        g.confirm()
        photos.forEach { assertEquals(1L, g.media.row(it)!!["is_trashed"]) }
        card("2").assertDoesNotExist()
    }

    @Test fun addButtonCreatesAnEmptyAlbumAndRefusesDuplicateOrInvalidNames() {
        val g = launchGallery { addImage("DCIM/Camera", "a.png", t) }
        g.openCollections()
        // Outside manage mode the add button is the only blank button, so onNode finds exactly
        // one.
        g.tap(compose.onNode(blankButton))
        g.typeInSheet("Trips")
        g.tap(sheetButton())
        assertEquals("已创建「Trips」", toast())
        card("Trips").assert(hasText("0"))

        g.tap(compose.onNode(blankButton))
        // "trips" is refused as a duplicate of "Trips", so names are compared without regard to
        // case.
        g.typeInSheet("trips")
        g.tap(sheetButton())
        assertEquals("同名合集已存在", toast())
        cards("Trips").assertCountEquals(1)

        g.tap(compose.onNode(blankButton))
        // A name starting with a dot is flagged as invalid, and the confirm button stays disabled.
        g.typeInSheet(".trips")
        compose.onNodeWithText("请输入有效的合集名称").assertIsDisplayed()
        sheetButton().assertIsNotEnabled()
    }

    @Test fun moduleShelfSortsAndHidesEmptyAlbumsAndScrollsBackToTop() {
        // Twelve empty folders plus the camera album make 13 cards.
        val names = ('A'..'L').map(Char::toString)
        val g = launchGallery {
            addImage("DCIM/Camera", "a.png", t)
            names.forEach { File(root, "Pictures/$it").mkdirs() }
        }
        g.openCollections()
        // Scrolls the vertical grid to its last card, index 12. The camera card is then out of the
        // composed range and does not exist.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(12)
        card("1").assertDoesNotExist()
        g.tap(compose.onNodeWithContentDescription("合集设置"))
        g.tap(compose.onNodeWithText("合集名称"))
        // Two taps on the name option end in NAME_DESC, which is saved under album_sort.
        g.tap(compose.onNodeWithText("合集名称"))
        assertEquals("NAME_DESC", prefs.getString("album_sort", null))
        g.tap(compose.onNodeWithContentDescription("关闭"))
        // After the sort changes, the grid is back at its top: L comes first and sits above I.
        card("L").assertIsDisplayed()
        assertTrue(card("L").fetchSemanticsNode().boundsInWindow.top < card("I").fetchSemanticsNode().boundsInWindow.top)

        g.tap(compose.onNodeWithContentDescription("合集设置"))
        // Turning the empty-album switch off hides all twelve folders and brings the camera card
        // back into view. The switch is saved as false.
        g.tap(compose.onNodeWithText("显示空合集"))
        g.tap(compose.onNodeWithContentDescription("关闭"))
        card("1").assertIsDisplayed()
        card("L").assertDoesNotExist()
        assertFalse(prefs.getBoolean("show_empty_albums", true))
    }
}
