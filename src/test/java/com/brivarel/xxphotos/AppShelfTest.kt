package com.brivarel.xxphotos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The module settings shelf: 图库设置 (grid columns, links to the tools and the trash) and 合集设置
// (sort order, empty albums), closed by scrim tap, drag and back.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShelfTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun tearDown() = closeGalleries()

    private val day = 1_714_550_400_000L // 2024-05-01

    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    private fun open(label: String) {
        compose.onNodeWithContentDescription(label).performClick()
        compose.waitForIdle()
    }

    @Test fun photosShelfColumnsLinksAndClosing() {
        val g = launchGallery { repeat(5) { addImage("DCIM/Camera/", "p$it.png", day + it * 1000L) } }
        val ids = g.model.library.items.map { it.uri().lastPathSegment!! }
        fun top(id: String) = compose.onNodeWithContentDescription(id).fetchSemanticsNode().boundsInRoot.top
        fun back() { g.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        fun closed() = compose.onNodeWithText("网格列数").assertDoesNotExist()

        // Columns 4 → 5: the fifth item moves up into the first row.
        assertTrue(top(ids[4]) > top(ids[0]))
        open("图库设置")
        compose.onNodeWithText("4 列").performClick()
        compose.onNodeWithText("5 列").performClick()
        assertEquals(5, g.model.preferences.columns)
        back()
        closed()
        assertEquals(top(ids[0]), top(ids[4]))

        // Scrim tap beside the shelf.
        open("图库设置")
        compose.onNode(SemanticsMatcher("scrim") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "关闭模块设置" })
            .performTouchInput { click(centerLeft + Offset(5f, 0f)) }
        compose.waitForIdle()
        closed()

        // Drag the shelf away.
        open("图库设置")
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, "图库设置")).performTouchInput { swipeRight() }
        compose.waitForIdle()
        closed()

        // Links: the optimize tools and the trash open over the shelf; back returns to it.
        open("图库设置")
        compose.onNodeWithText("重复图片").performClick()
        compose.onNodeWithText("文件内容一致，每组保留时间最早的一张").assertIsDisplayed()
        back()
        compose.onNodeWithText("回收站").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("回收站为空").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun collectionsShelfSortAndEmptyAlbums() {
        val root = Files.createTempDirectory("gallery-volume").toFile()
        File(root, "Pictures/Empty").mkdirs()
        val g = launchGallery(root) {
            addImage("DCIM/A/", "a.png", day + 10_000)
            repeat(4) { addImage("DCIM/B/", "b$it.png", day + it) }
        }
        fun back() { g.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        compose.onAllNodesWithText("合集").onLast().performClick()
        compose.onNodeWithText("3").assertIsDisplayed() // A (1 item), B (4 items) and the empty album
        assertTrue(left("1") < left("4"))

        open("合集设置")
        compose.onNodeWithText("照片数量").performClick()
        back()
        assertTrue(left("4") < left("1"))

        open("合集设置")
        compose.onNodeWithText("显示空合集").performClick()
        back()
        compose.onNodeWithText("2").assertIsDisplayed()
        compose.onNodeWithText("0").assertDoesNotExist()
        assertEquals(false, g.activity.getSharedPreferences("gallery", 0).getBoolean("show_empty_albums", true))
    }
}
