/*
 * Launches the gallery with five images, finds each grid cell by its uri's last path segment and
 * compares the tops of their bounds to see which row a cell is in. The shelf is opened from its
 * content description. Each way of closing it is checked by the column setting's label
 * disappearing.
 */
package com.brivarel.xxphotos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The module settings shelf 图库设置: grid columns, closed by scrim tap, drag and back. Its links are
// tried in OptimizeToolsTest and TrashScreenTest, the 合集设置 shelf in CollectionsScreenTest.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShelfTest {
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    private val day = 1_714_550_400_000L // 2024-05-01

    private fun open(label: String) {
        compose.onNodeWithContentDescription(label).performClick()
        compose.waitForIdle()
    }

    @Test fun photosShelfColumnsAndClosing() {
        val g = launchGallery { repeat(5) { addImage("DCIM/Camera/", "p$it.png", day + it * 1000L) } }
        val ids = g.model.library.items.map { it.uri().lastPathSegment!! }
        fun top(id: String) = compose.onNodeWithContentDescription(id).fetchSemanticsNode().boundsInRoot.top
        fun back() { g.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        fun closed() = compose.onNodeWithText("网格列数").assertDoesNotExist()

        // Columns 4 → 5: the fifth item moves up into the first row.
        assertTrue(top(ids[4]) > top(ids[0]))
        open("图库设置")
        // The current value opens the choice list, and 5 列 picks five columns.
        compose.onNodeWithText("4 列").performClick()
        compose.onNodeWithText("5 列").performClick()
        assertEquals(5, g.model.preferences.columns)
        // System back closes the shelf without undoing the new column count.
        back()
        closed()
        assertEquals(top(ids[0]), top(ids[4]))

        // Scrim tap beside the shelf.
        open("图库设置")
        // The scrim is matched by the label of its click action and tapped 5 px in from its left
        // edge, at mid height.
        compose.onNode(SemanticsMatcher("scrim") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "关闭模块设置" })
            .performTouchInput { click(centerLeft + Offset(5f, 0f)) }
        compose.waitForIdle()
        closed()

        // Drag the shelf away.
        open("图库设置")
        // The shelf pane is found by its pane title, and a swipe to the right drags it away.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, "图库设置")).performTouchInput { swipeRight() }
        compose.waitForIdle()
        closed()
    }
}
