/*
 * Tests the full-screen viewer opened from the grid. It covers paging, bars shown on tap, zoom and
 * video playback, the bar's actions, and closing when the item goes away. Each test launches three
 * camera photos, a.jpg, b.jpg and c.jpg, a day apart from T0, and may add extra items in the same
 * setup. UI helpers follow each action with idle(), which waits for the gallery's own work and
 * then for Compose, so assertions see a settled screen. Intents the viewer starts are read back
 * from the activity's shadow.
 */
package com.brivarel.xxphotos

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import com.brivarel.xxphotos.stubs.MediaProviderStub
import com.brivarel.xxphotos.viewer.VideoPlaybackView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    private lateinit var g: LaunchedGallery
    /**
     * Filled in launch order: uris[0] is a.jpg, the oldest, and uris[2] is c.jpg, the newest.
     */
    private val uris = mutableListOf<Uri>()

    // Three camera photos, a.jpg oldest … c.jpg newest (the timeline shows c, b, a).
    private fun launch(extra: MediaProviderStub.() -> Unit = {}) {
        g = launchGallery {
            // Dates taken are T0, T0 + DAY and T0 + 2 × DAY, so index i is also the day offset.
            listOf("a", "b", "c").forEachIndexed { i, n -> uris += addImage("DCIM/Camera/", "$n.jpg", T0 + i * DAY) }
            extra()
        }
        compose.waitForIdle()
    }

    /**
     * Waits on the gallery first and then on Compose, so results of gallery work are composed
     * before the next check.
     */
    private fun idle() { g.awaitIdle(); compose.waitForIdle() }
    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); idle() }
    private fun tapIcon(label: String) { compose.onNodeWithContentDescription(label).performClick(); idle() }
    /**
     * Grid cells are described by row id, the URI's last segment, so this clicks the cell and
     * opens the viewer on that item.
     */
    private fun open(uri: Uri) = tapIcon(uri.lastPathSegment!!)

    /** Waits for the page showing [name] to load and asserts it is the one on screen. */
    private fun shows(name: String): SemanticsNodeInteraction {
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithContentDescription(name).assertIsDisplayed()
    }

    // A single tap on a photo counts once the double-tap timeout has passed.
    private fun tapAndWait(node: SemanticsNodeInteraction) { node.performClick(); compose.mainClock.advanceTimeBy(400); idle() }
    /**
     * Waits for the named page, then taps it once; that tap toggles the bars.
     */
    private fun showBars(name: String) = tapAndWait(shows(name))
    /**
     * Renders a date taken as the viewer shows it, down to the minute, in the JVM's default zone.
     */
    private fun date(millis: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
    /**
     * Takes the next intent the activity started; fails if none was started.
     */
    private fun started(): Intent = shadowOf(g.activity).nextStartedActivity!!

    @Test fun opensOnTappedItemAndSwipesBothWays() {
        launch()
        open(uris[1])
        // Pages run newest to oldest: a left swipe from b reaches the older a, and right swipes go
        // back to b and on to c.
        shows("b.jpg").performTouchInput { swipeLeft() }; idle()
        shows("a.jpg").performTouchInput { swipeRight() }; idle()
        shows("b.jpg").performTouchInput { swipeRight() }; idle()
        shows("c.jpg")
    }

    @Test fun positionIsKeptThroughInfoPageAndRecreation() {
        launch()
        open(uris[1])
        shows("b.jpg").performTouchInput { swipeLeft() }; idle()
        // Bars are hidden when the viewer opens, so they are shown before the info button can be
        // tapped.
        showBars("a.jpg")
        tap("信息")
        compose.onNodeWithText("照片信息").assertIsDisplayed()
        tapIcon("Back")
        shows("a.jpg")
        // Recreation must keep the page swiped to, a.jpg, not the item originally opened.
        g.scenario.recreate(); idle()
        shows("a.jpg")
    }

    @Test fun tapTogglesBarsAndPhotoZooms() {
        launch()
        open(uris[1])
        compose.onNodeWithText("分享").assertDoesNotExist()
        showBars("b.jpg")
        compose.onNodeWithText("分享").assertIsDisplayed()
        // A tap on the bottom bar stays there.
        tapAndWait(compose.onNodeWithText("40×30", substring = true))
        compose.onNodeWithText("分享").assertIsDisplayed()
        // A tap on the photo itself hides the bars again.
        showBars("b.jpg")
        compose.onNodeWithText("分享").assertDoesNotExist()
        // Root x of the photo's origin before zooming.
        val before = shows("b.jpg").fetchSemanticsNode().layoutInfo.coordinates.localToRoot(Offset.Zero).x
        // Two fingers start 10 px either side of the centre and spread to the edges, zooming in;
        // the image's origin must then move left by more than 100 px.
        shows("b.jpg").performTouchInput { pinch(center - Offset(10f, 0f), centerLeft, center + Offset(10f, 0f), centerRight) }
        idle()
        assertTrue(compose.onNodeWithContentDescription("b.jpg").fetchSemanticsNode().layoutInfo.coordinates.localToRoot(Offset.Zero).x < before - 100)
        // Zooming does not bring the bars back.
        compose.onNodeWithText("分享").assertDoesNotExist()
    }

    @Test fun videoPlaysFromItsButton() {
        var video = Uri.EMPTY
        launch { video = addVideo("DCIM/Camera/", "v.mp4", T0 + 5 * DAY) }
        // Registers the video with ShadowMediaPlayer: a 5,000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(g.activity, video), ShadowMediaPlayer.MediaInfo(5_000, 0))
        var player: MediaPlayer? = null
        // Captures the player the viewer creates so its state can be checked after the surface
        // arrives.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        open(video)
        shows("v.mp4")
        tap("播放")
        compose.onNodeWithText("播放").assertDoesNotExist()
        // Playback waits for the texture surface, which the test supplies by hand here.
        surfaceAvailable()
        assertTrue(player!!.isPlaying)
    }

    @Test fun videoThatCannotPlayBringsItsButtonBack() {
        var video = Uri.EMPTY
        launch { video = addVideo("DCIM/Camera/", "v.mp4", T0 + 5 * DAY) }
        open(video)
        // No media info is registered for v.mp4 in this test; once the surface is offered, the
        // play button is expected back.
        tap("播放")
        surfaceAvailable()
        compose.onNodeWithText("播放").assertIsDisplayed()
    }

    @Test fun backReturnsToTheAlbumItCameFromWithTheDateShown() {
        var other = Uri.EMPTY
        // x.png is the newest item but lies in another folder, so the camera album does not
        // contain it.
        launch { other = addImage("Pictures/Other/", "x.png", T0 + 9 * DAY) }
        tap("合集")
        tap("3") // the camera album, by its count (album names are hidden texts)
        open(uris[2])
        showBars("c.jpg")
        // c.jpg was taken at T0 + 2 × DAY; the bars show that date.
        compose.onNodeWithText(date(T0 + 2 * DAY)).assertIsDisplayed()
        // The viewer pages through the album only: the newer x.png is not next to c.jpg.
        compose.onNodeWithContentDescription("x.png").assertDoesNotExist()
        // The viewer's back arrow leads to the album page, which still lists the camera items and
        // has its own Back button, not to the timeline.
        tapIcon("返回")
        compose.onNodeWithText("分享").assertDoesNotExist()
        compose.onNodeWithContentDescription(uris[2].lastPathSegment!!).assertIsDisplayed()
        compose.onNodeWithContentDescription(other.lastPathSegment!!).assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").assertIsDisplayed()
    }

    @Test fun shareSendsTheItemInAChooser() {
        launch()
        open(uris[1]); showBars("b.jpg")
        tap("分享")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent travels inside the chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uris[1], send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Sharing uses a wildcard image type, while edit below carries the exact type.
        assertEquals("image/*", send.type)
    }

    @Test fun starTogglesWithAToast() {
        launch()
        open(uris[1]); showBars("b.jpg")
        tap("星标")
        assertEquals("已加星标", ShadowToast.getTextOfLatestToast())
        // Stars are kept in preferences as URI strings.
        assertTrue(uris[1].toString() in g.model.preferences.starredMedia)
        // Once starred, the button's text changes, so it is found by the new label.
        tap("已星标")
        assertEquals("已取消星标", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("星标").assertIsDisplayed()
    }

    @Test fun editSendsActionEdit() {
        launch()
        open(uris[1]); showBars("b.jpg")
        tap("编辑")
        val edit = started()
        assertEquals(Intent.ACTION_EDIT, edit.action)
        // The edit intent names the item as its data, with its exact MIME type.
        assertEquals(uris[1], edit.data)
        assertEquals("image/jpeg", edit.type)
    }

    @Test fun trashAcceptedClosesTheViewerAndDismissedKeepsIt() {
        launch()
        open(uris[2])
        // The viewer trashes and closes on the item swiped to.
        shows("c.jpg").performTouchInput { swipeLeft() }; idle()
        showBars("b.jpg")
        tap("删除")
        // confirm(false) dismisses the trash dialog: the row stays untrashed and the viewer stays
        // open with its bars.
        g.confirm(false); compose.waitForIdle()
        compose.onNodeWithText("分享").assertIsDisplayed()
        assertEquals(0L, g.media.row(uris[1])!!["is_trashed"])
        tap("删除")
        g.confirm(); compose.waitForIdle()
        // Accepted: the row is trashed, the viewer closes, and the grid cell of a is shown.
        assertEquals(1L, g.media.row(uris[1])!!["is_trashed"])
        compose.onNodeWithText("分享").assertDoesNotExist()
        compose.onNodeWithContentDescription(uris[0].lastPathSegment!!).assertIsDisplayed()
    }

    @Test fun moreOpensWithAnotherAppOrToastsWhenNoneCan() {
        launch()
        open(uris[1]); showBars("b.jpg")
        tapIcon("更多")
        tap("用其他应用打开")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uris[1], view.data)
        // The menu closes once an entry is chosen.
        compose.onNodeWithText("用其他应用打开").assertDoesNotExist()
        // From here started intents that no activity resolves fail, so the same action ends in the
        // no-app toast.
        shadowOf(g.activity.application).checkActivities(true)
        tapIcon("更多")
        tap("用其他应用打开")
        assertEquals("没有可处理此文件的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test fun infoPageListsTheItem() {
        launch()
        open(uris[1]); showBars("b.jpg")
        tap("信息")
        // Each label and value must appear: the path keeps its trailing slash, and the size 40 ×
        // 30 comes from the stored dimensions.
        listOf("名称" to "b.jpg", "拍摄时间" to date(T0 + DAY), "来源" to "相机", "路径" to "DCIM/Camera/", "尺寸" to "40 × 30").forEach { (label, value) ->
            compose.onNodeWithText(label).assertIsDisplayed()
            compose.onNodeWithText(value).assertIsDisplayed()
        }
    }

    @Test fun viewerClosesWhenItsItemLeavesTheLibrary() {
        launch()
        open(uris[1]); shows("b.jpg")
        // Trashed by another app: the request is confirmed in the provider without the app.
        val request = MediaStore.createTrashRequest(g.activity.contentResolver, listOf(uris[1]), true)
        // Confirming by id trashes the row and notifies observers, with no dialog in the app.
        g.media.confirm(shadowOf(request).savedIntent.getIntExtra(MediaProviderStub.EXTRA_REQUEST, 0))
        // updateMediaAccess is called again with the current access and force = true; the checks
        // below expect b to be gone afterwards.
        g.model.updateMediaAccess(g.model.mediaAccess!!, force = true); idle()
        compose.onNodeWithContentDescription("b.jpg").assertDoesNotExist()
        // The viewer has closed, and the grid shows the cell of a.
        compose.onNodeWithContentDescription(uris[0].lastPathSegment!!).assertIsDisplayed()
    }

    // The system makes the video's surface available once the view is drawn; Robolectric draws none.
    private fun surfaceAvailable() {
        // Depth-first search of the view tree for the first VideoPlaybackView.
        fun find(v: View): VideoPlaybackView? = v as? VideoPlaybackView ?: (v as? ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { find(p.getChildAt(it)) } }
        val view = find(g.activity.window.decorView)!!
        // Offers a fresh 320 by 470 texture to the playback view, as the system would after
        // drawing it.
        view.onSurfaceTextureAvailable(SurfaceTexture(false), 320, 470)
        // Runs queued main-looper work, then idles the gallery and Compose.
        shadowOf(android.os.Looper.getMainLooper()).idle(); idle()
    }

    private companion object {
        /**
         * Fixed epoch-millis start for the seeded items; DAY is 24 hours in millis.
         */
        const val T0 = 1_700_000_000_000L
        const val DAY = 86_400_000L
    }
}
