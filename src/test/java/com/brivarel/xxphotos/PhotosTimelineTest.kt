/*
 * Tests the main timeline. Day headers run newest first, the type tabs and the starred filter
 * narrow the grid, and year tabs work with a month rail. Bars hide while scrolling, a tap opens
 * the viewer, and album pages are reached from the collections tab. Every date taken comes from
 * photoTakenAt, which turns a local date and hour into epoch millis in the JVM's default zone.
 * Positions are compared through semantics bounds in root coordinates: a smaller top is higher on
 * screen and a smaller left is further left.
 */
package com.brivarel.xxphotos

import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Millis of a local date-time, as the provider's date taken. */
internal fun photoTakenAt(year: Int, month: Int, day: Int, hour: Int = 12): Long =
    LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTimelineTest {
    @get:Rule
    val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    // A grid cell is described by its item's id.
    private fun cell(uri: Uri) = compose.onNodeWithContentDescription(uri.lastPathSegment!!)
    // Top edge of the node in root coordinates; fetching fails if the node does not exist.
    private fun top(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.top

    // Checks both ways: each URI in shown must have a cell and every other one must have none, so
    // a filter that shows too much also fails.
    private fun assertShown(all: List<Uri>, vararg shown: Uri) = all.forEach {
        if (it in shown) cell(it).assertExists() else cell(it).assertDoesNotExist()
    }

    @Test
    fun gridGroupsByDayNewestFirst() {
        lateinit var old: Uri; lateinit var morning: Uri; lateinit var evening: Uri
        launchGallery {
            // An item dated now puts a header for today first; the 2024 items sit under the 2024
            // year tab, which is tapped below to reach them.
            addImage("DCIM/Camera/", "now.png", System.currentTimeMillis())
            old = addImage("DCIM/Camera/", "old.png", photoTakenAt(2024, 3, 2))
            morning = addImage("DCIM/Camera/", "morning.png", photoTakenAt(2024, 3, 5, 9))
            evening = addImage("DCIM/Camera/", "evening.png", photoTakenAt(2024, 3, 5, 18))
        }
        compose.onNodeWithText("今天", substring = true).assertIsDisplayed()
        compose.onNodeWithText("2024").performClick()
        // Headers give month, day and weekday separated by two spaces; 5 March 2024 was a Tuesday
        // and 2 March a Saturday.
        val day5 = compose.onNodeWithText("3月5日  星期二")
        val day2 = compose.onNodeWithText("3月2日  星期六")
        // Order down the grid: the day-5 header, then its cells, then the day-2 header, then
        // old.png.
        assertTrue(top(day5) < top(cell(evening)) && top(cell(morning)) < top(day2) && top(day2) < top(cell(old)))
        // Within a day the later photo comes first: evening at 18:00 sits left of morning at 9:00.
        assertTrue(cell(evening).fetchSemanticsNode().boundsInRoot.left < cell(morning).fetchSemanticsNode().boundsInRoot.left)
    }

    @Test
    fun typeTabsAndStarredFilter() {
        lateinit var photo: Uri; lateinit var shot: Uri; lateinit var video: Uri; lateinit var recording: Uri
        val g = launchGallery {
            photo = addImage("DCIM/Camera/", "IMG_1.png", photoTakenAt(2024, 3, 5, 9))
            shot = addImage("Pictures/Screenshots/", "Screenshot_1.png", photoTakenAt(2024, 3, 5, 10))
            video = addVideo("DCIM/Camera/", "VID_1.mp4", photoTakenAt(2024, 3, 5, 11))
            recording = addVideo("DCIM/Screen recordings/", "rec.mp4", photoTakenAt(2024, 3, 5, 8))
        }
        val all = listOf(photo, shot, video, recording)
        // As asserted, the photo tab holds only the camera image.
        compose.onNodeWithText("照片").performClick(); assertShown(all, photo)
        // The screenshot tab also holds the screen recording, so that video appears in two tabs.
        compose.onNodeWithText("截图").performClick(); assertShown(all, shot, recording)
        compose.onNodeWithText("视频").performClick(); assertShown(all, video, recording)
        compose.onNodeWithText("全部").performClick(); assertShown(all, photo, shot, video, recording)
        // The star is toggled through the model rather than the UI; the starred tab then shows
        // just that item.
        g.model.toggleStars(g.model.library.items.filter { it.uri == shot })
        compose.onNodeWithText("星标").performClick(); assertShown(all, shot)
    }

    @Test
    fun yearTabsAndMonthRailJump() {
        launchGallery {
            (1..5).forEach { day -> repeat(4) { addImage("DCIM/Camera/", "m$day-$it.png", photoTakenAt(2024, 3, day, 8 + it)) } }
            addImage("DCIM/Camera/", "feb.png", photoTakenAt(2024, 2, 28))
            addImage("DCIM/Camera/", "jan.png", photoTakenAt(2024, 1, 10))
            addImage("DCIM/Camera/", "old.png", photoTakenAt(2022, 7, 1))
        }
        compose.onNodeWithText("2月28日  星期三").assertDoesNotExist()
        // The month rail is found by content description; tapping a month brings that month's
        // first day header on screen.
        compose.onNodeWithContentDescription("2月").performClick()
        compose.onNodeWithText("2月28日  星期三").assertIsDisplayed()
        compose.onNodeWithContentDescription("1月").performClick()
        compose.onNodeWithText("1月10日  星期三").assertIsDisplayed()
        // Switching to 2022 replaces the year's content: July's header shows, 2024's January
        // header is gone, and the rail has no January entry because 2022 has only a July item.
        compose.onNodeWithText("2022").performClick()
        compose.onNodeWithText("7月1日  星期五").assertIsDisplayed()
        compose.onNodeWithText("1月10日  星期三").assertDoesNotExist()
        compose.onNodeWithContentDescription("1月").assertDoesNotExist()
    }

    @Test
    fun barsHideWhileScrollingAndComeBack() {
        // Twenty-four items over six days make the grid tall enough to scroll.
        launchGallery { (1..6).forEach { day -> repeat(4) { addImage("DCIM/Camera/", "m$day-$it.png", photoTakenAt(2024, 3, day, 8 + it)) } } }
        // The lazy grid is the node that exposes a scroll-to-index action.
        val grid = compose.onNode(hasScrollToIndexAction())
        grid.performTouchInput { swipeUp() }
        // Swiping up hides both the title and the type tabs; the swipe down below must bring both
        // back.
        compose.onNodeWithText("图库").assertDoesNotExist()
        compose.onNodeWithText("全部").assertDoesNotExist()
        grid.performTouchInput { swipeDown() }
        compose.onNodeWithText("图库").assertIsDisplayed()
        compose.onNodeWithText("全部").assertIsDisplayed()
    }

    @Test
    fun tappingPhotoOpensViewerOnIt() {
        lateinit var older: Uri
        launchGallery {
            older = addImage("DCIM/Camera/", "older.png", photoTakenAt(2024, 3, 4))
            addImage("DCIM/Camera/", "newer.png", photoTakenAt(2024, 3, 5))
        }
        cell(older).performClick()
        // The viewer loads its page asynchronously, and there a page is described by its file name
        // rather than by row id, so the test waits up to five seconds for older.png.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("older.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("older.png").assertIsDisplayed()
        compose.onNodeWithText("图库").assertDoesNotExist()
    }

    @Test
    fun albumPageFromCollectionsShowsItsItems() {
        lateinit var a: Uri; lateinit var b: Uri; lateinit var c: Uri; lateinit var other: Uri
        launchGallery {
            a = addImage("DCIM/Camera/", "a.png", photoTakenAt(2024, 3, 5, 9))
            b = addImage("DCIM/Camera/", "b.png", photoTakenAt(2024, 3, 5, 10))
            // c was taken on another day than a and b but is in the same camera folder, so that
            // album holds three items across two days.
            c = addImage("DCIM/Camera/", "c.png", photoTakenAt(2024, 3, 4))
            other = addImage("Pictures/Trips/", "t.png", photoTakenAt(2024, 3, 6))
        }
        compose.onNodeWithText("合集").performClick()
        // The camera album is chosen by its item count, 3; the Trips album holds only one item.
        compose.onNodeWithText("3").performClick()
        compose.waitForIdle()
        assertShown(listOf(a, b, c, other), a, b, c)
        compose.onNodeWithText("3 项", substring = true).assertIsDisplayed()
        // Album pages label days with the year, unlike timeline headers.
        compose.onNodeWithText("2024年3月5日  星期二").assertIsDisplayed()
        // Back returns to the collections tab: the album's cells are gone and the count is shown
        // again.
        compose.onNodeWithContentDescription("Back").performClick()
        cell(a).assertDoesNotExist()
        compose.onNodeWithText("3").assertIsDisplayed()
    }
}
