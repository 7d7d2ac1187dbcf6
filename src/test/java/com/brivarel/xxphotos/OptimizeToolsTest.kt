/*
 * Checks the duplicate-image and large-image tools reached from the gallery settings: what counts
 * as a finding, how the last result is kept, selecting and trashing findings, manual keeps, and
 * opening a finding in the viewer. Each test launches a gallery over provider rows with chosen
 * bytes, opens a tool with openTool and runs it with scan, which waits for the view model and then
 * for the result text. Findings are checked by file name on screen and, for trashing, by the
 * provider's is_trashed column once the system dialog is answered.
 */
package com.brivarel.xxphotos

import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The fixed 400×800 dp screen is the frame that the viewer's 0 dp left-edge check is measured on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class OptimizeToolsTest {
    @get:Rule
    val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    private val start = 1_700_000_000_000L
    /**
     * Items are spaced an hour apart, so their order by date taken is plain.
     */
    private val hour = 3_600_000L

    /**
     * Filled by launchWithCopies with the uris of a, b and c, and read back when checking which
     * rows were trashed. JUnit makes a new instance for each test, so the map starts empty every
     * time.
     */
    private val uris = HashMap<String, Uri>()

    // a, b and c hold the same bytes (b is the earliest), d is another picture, e is a copy whose
    // file grew after it was indexed, so it cannot be read as the size the provider gives, and the
    // video v holds the same bytes too.
    private fun launchWithCopies() = launchGallery {
        // One byte array for every copy makes their content identical. With defaults, imageBytes
        // gives a 40×30 red PNG.
        val copy = imageBytes()
        uris["a.png"] = add("DCIM/Camera/", "a.png", copy, "image/png", start + hour)
        // b is dated start, the earliest of the copies, so it is the one each group keeps.
        uris["b.png"] = add("Pictures/Saved/", "b.png", copy, "image/png", start)
        uris["c.png"] = add("DCIM/Camera/", "c.png", copy, "image/png", start + 2 * hour)
        addImage("DCIM/Camera/", "d.png", start + 3 * hour, color = Color.BLUE)
        add("DCIM/Camera/", "e.png", copy, "image/png", start + 4 * hour)
        // Appending 16 bytes after the row was added makes the file longer than the size the
        // provider gives, so the scan counts e as unreadable rather than as a copy.
        File(root, "DCIM/Camera/e.png").appendBytes(ByteArray(16))
        // A video with the same bytes, left out of the findings because only images are compared.
        add("DCIM/Camera/", "v.mp4", copy, "video/mp4", start + 5 * hour, 16, 9)
    }

    private fun openTool(label: String) {
        compose.onNodeWithContentDescription("图库设置").performClick()
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    /**
     * Polls for up to 15 s until any node contains the text as a substring.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The default label starts a first scan; a rescan passes its own label. The result line starts
     * with 检出, so the helper waits for it.
     */
    private fun scan(g: LaunchedGallery, button: String = "开始检测此项") {
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        g.awaitIdle()
        waitForText("检出")
    }

    @Test
    fun shelfLinksOpenDuplicateAndLargeTools() {
        launchGallery { addImage("DCIM/Camera/", "a.png", start) }
        openTool("重复图片")
        compose.onNodeWithText("文件内容一致，每组保留时间最早的一张").assertExists()
        compose.onNodeWithText("开始检测此项").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("大图检测").performClick()
        compose.onNodeWithText("开始检测此项").assertExists()
        compose.onNodeWithText("文件内容一致，每组保留时间最早的一张").assertDoesNotExist()
        compose.onNodeWithText("尚未检测").assertExists()
    }

    @Test
    fun duplicateScanKeepsEarliestAndCountsUnreadable() {
        val g = launchWithCopies()
        openTool("重复图片")
        scan(g)
        // Of the three identical images, a and c can be cleaned and b is kept, which gives 2. e is
        // the single unreadable item.
        compose.onNodeWithText("检出 2 张可清理图片", substring = true).assertExists()
        compose.onNodeWithText("1 项无法读取").assertExists()
        compose.onNodeWithText("本组保留", substring = true).assertTextContains("b.png")
        // Findings start unselected.
        compose.onNodeWithText("a.png").assertIsOff()
        compose.onNodeWithText("c.png").assertIsOff()
        compose.onAllNodesWithText("d.png").assertCountEquals(0)
        compose.onAllNodesWithText("e.png").assertCountEquals(0)
        compose.onAllNodesWithText("v.mp4").assertCountEquals(0)
    }

    @Test
    fun largeScanFindsImagesOverTenMebibytes() {
        val g = launchGallery {
            // copyOf pads with zeros to exactly 10 MiB (10 × 1,048,576 = 10,485,760 bytes), and
            // big.png is one byte more. Only big.png is reported, so the limit is strictly greater
            // than 10 MiB. The 12 MiB clip is a video and is not counted.
            add("DCIM/Camera/", "edge.png", imageBytes().copyOf(10_485_760), "image/png", start)
            add("DCIM/Camera/", "big.png", imageBytes().copyOf(10_485_761), "image/png", start + hour)
            add("DCIM/Camera/", "clip.mp4", ByteArray(12_582_912), "video/mp4", start + 2 * hour, 1920, 1080, 5_000)
            addImage("DCIM/Camera/", "small.png", start + 3 * hour)
        }
        openTool("大图检测")
        scan(g)
        compose.onNodeWithText("检出 1 张大图").assertExists()
        compose.onNodeWithText("big.png").assertExists()
        listOf("edge.png", "clip.mp4", "small.png").forEach { compose.onAllNodesWithText(it).assertCountEquals(0) }
    }

    @Test
    fun lastScanComesBackAfterRestartUntilTheLibraryChanges() {
        val g = launchWithCopies()
        openTool("重复图片")
        scan(g)
        // Recreating the activity brings back the last result and its rescan label, without a new
        // scan.
        g.scenario.recreate()
        compose.waitForIdle()
        waitForText("检出 2 张可清理图片")
        compose.onNodeWithText("重新检测此项").assertExists()
        compose.onNodeWithText("a.png").assertExists()

        // Adds an image straight to the provider. Only the settings' 重新整理 action, started with 开始,
        // makes the app load it; after that the tool shows no stored result.
        g.media.addImage("Pictures/Saved/", "new.png", start + 9 * hour, color = Color.GREEN)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("重新整理").performClick()
        compose.onNodeWithText("开始").performClick()
        g.awaitIdle()
        compose.onNodeWithText("图库").performClick()
        openTool("重复图片")
        compose.onNodeWithText("尚未检测").assertExists()
        compose.onNodeWithText("开始检测此项").assertExists()
    }

    @Test
    fun selectedFindingsGoToTrashThroughTheSystem() {
        val g = launchWithCopies()
        openTool("重复图片")
        scan(g)
        // A click toggles the finding on and the count of selected items rises to 1.
        compose.onNodeWithText("a.png").performClick().assertIsOn()
        compose.onNodeWithText("已选 1 项").assertExists()
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("已选 0 项").assertExists()
        // Select all picks only the two findings, not the kept b.
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("已选 2 项").assertExists()
        compose.onNodeWithText("c.png").assertIsOn()
        compose.onNodeWithText("移入回收站").performClick()
        g.confirm()
        compose.waitForIdle()
        val trashed = listOf("a.png", "b.png", "c.png").map { g.media.row(uris.getValue(it))!!["is_trashed"] }
        // The order follows a, b, c: both copies are trashed and the earliest one stays.
        assertEquals(listOf(1L, 0L, 1L), trashed)
    }

    @Test
    fun keptFindingsStayOutUntilTheRecordIsCleared() {
        val g = launchWithCopies()
        openTool("重复图片")
        scan(g)
        compose.onNodeWithText("a.png").performClick()
        // A manually kept finding leaves the list, and the rescan finds only c. Clearing the
        // record from the overflow menu shows a again.
        compose.onNodeWithText("保留").performClick()
        compose.onAllNodesWithText("a.png").assertCountEquals(0)
        scan(g, "重新检测此项")
        compose.onNodeWithText("检出 1 张可清理图片", substring = true).assertExists()
        compose.onAllNodesWithText("a.png").assertCountEquals(0)
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("清除手动保留记录").performClick()
        compose.onNodeWithText("a.png").assertExists()
    }

    @Test
    fun findingOpensInTheViewer() {
        launchWithCopies().also { openTool("重复图片"); scan(it) }
        // The thumbnail carries its description once MediaRepository.preview has decoded it.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("查看 c.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("查看 c.png").performClick()
        // The viewer shows c and pages through the shown findings with their kept original.
        compose.onNodeWithContentDescription("c.png").assertLeftPositionInRootIsEqualTo(0.dp)
        compose.onNodeWithContentDescription("b.png").assertExists()
        compose.onNodeWithContentDescription("a.png").assertExists()
        compose.onAllNodesWithText("移入回收站").assertCountEquals(0)
    }
}
