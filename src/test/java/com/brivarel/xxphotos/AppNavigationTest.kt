/*
 * Launches the gallery with seeded images and switches pages through the bottom entries found by
 * tab. It tells the photos and collections pages apart by the content descriptions of their
 * settings buttons, and sends system back through the activity's onBackPressedDispatcher.
 */
package com.brivarel.xxphotos

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Bottom navigation 图库/合集/设置, double tap to the top, and system back from each page.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppNavigationTest {
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    private val day = 1_714_550_400_000L // 2024-05-01

    // The bottom navigation entry: the last node with the label (the settings page also has a "设置" title).
    private fun tab(label: String) = compose.onAllNodesWithText(label).onLast()

    @Test fun tabsAndSystemBack() {
        val g = launchGallery { repeat(2) { addImage("DCIM/Camera/", "a$it.png", day + it * 1000L) } }
        // waitForIdle lets the page change settle before the next check.
        fun back() { g.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        fun onPhotos() = compose.onNodeWithContentDescription("图库设置").assertIsDisplayed()
        fun onCollections() = compose.onNodeWithContentDescription("合集设置").assertIsDisplayed()

        onPhotos()
        tab("合集").performClick()
        onCollections()
        tab("设置").performClick()
        compose.onNodeWithText("深色模式").assertIsDisplayed()
        back() // settings returns to the last tab picked
        onCollections()
        back()
        onPhotos()
    }

    @Test fun doubleTapOnCurrentTabScrollsToTop() {
        // Sixty images fill more than one screen of the grid, so the first cell can scroll out of
        // view.
        val g = launchGallery { repeat(60) { addImage("DCIM/Camera/", "p$it.png", day + it * 1000L) } }
        // The first library item is taken as the newest; a grid cell's content description is its
        // uri's last path segment.
        val newest = g.model.library.items.first().uri().lastPathSegment!!
        compose.onNodeWithContentDescription(newest).onParent().performScrollToIndex(60)
        compose.onNodeWithContentDescription(newest).assertDoesNotExist()
        // Photos is already the current tab, so these two taps form the double tap that scrolls
        // the grid back to the top.
        tab("图库").performClick()
        tab("图库").performClick()
        compose.onNodeWithContentDescription(newest).assertIsDisplayed()
    }
}
