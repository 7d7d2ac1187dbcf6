/*
 * Each test launches the gallery, opens the settings page from the bottom entry and works its
 * controls. It then reads the result from the model's preferences, from the window's status bar
 * appearance, from the semantics tree, or from Robolectric shadows for the toast, the package
 * version and the started chooser intent. The restart test recreates the activity and then
 * launches a new one on the same media.
 */
package com.brivarel.xxphotos

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import com.brivarel.xxphotos.design.AppPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The settings page: dark mode with the bars, palette, media statistics, re-index, about and
// feedback, and the choices surviving a restart.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSettingsTest {
    @get:Rule val compose = galleryComposeRule()
    @After fun tearDown() = closeGalleries()

    private val day = 1_714_550_400_000L // 2024-05-01

    /**
     * The last node with that text is the bottom navigation entry; the settings page also shows
     * the word as its title.
     */
    private fun openSettings() = compose.onAllNodesWithText("设置").onLast().performClick()

    /**
     * Light status bars mean dark bar icons for the light theme, so the value is true in light
     * mode and false in dark mode.
     */
    private fun lightBars(g: LaunchedGallery) =
        WindowCompat.getInsetsController(g.activity.window, g.activity.window.decorView).isAppearanceLightStatusBars

    // Every text on screen in drawing order, so a label can be read with the value after it.
    private fun texts(): List<String> {
        // Depth first, each node's own texts before its children's, read from the unmerged tree so
        // every text node is seen.
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
        return walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun stats(): Map<String, String> {
        val shown = texts()
        // Each label maps to the text that follows it: with 全部 then 6 on screen, 全部 maps to 6.
        return listOf("全部", "照片", "截图", "视频").associateWith { shown[shown.indexOf(it) + 1] }
    }

    @Test fun darkModeFlipsThemeAndBars() {
        val g = launchGallery()
        openSettings()
        assertTrue(lightBars(g))
        compose.onNodeWithContentDescription("深色模式").performClick()
        compose.waitForIdle()
        assertTrue(g.model.preferences.dark)
        assertFalse(lightBars(g))
    }

    @Test fun paletteMenu() {
        val g = launchGallery()
        openSettings()
        // The menu is opened by its current value, purple by default, and its anchor then shows
        // the new choice.
        compose.onNodeWithText("紫色").performClick()
        compose.onNodeWithText("橙色").performClick()
        assertEquals(AppPalette.ORANGE, g.model.preferences.palette)
        compose.onNodeWithText("橙色").assertIsDisplayed()
    }

    @Test fun statisticsAndReindex() {
        // Two camera photos, one screenshot and three videos: 6 in all, and the screenshot is not
        // counted among the 2 photos.
        val g = launchGallery {
            repeat(2) { addImage("DCIM/Camera/", "p$it.png", day + it) }
            addImage("Pictures/Screenshots/", "Screenshot_1.png", day + 10)
            repeat(3) { addVideo("DCIM/Camera/", "v$it.mp4", day + 20 + it) }
        }
        openSettings()
        assertEquals(mapOf("全部" to "6", "照片" to "2", "截图" to "1", "视频" to "3"), stats())

        // Added without telling the app, so it shows only after the re-index: 7 in all and 3
        // photos.
        g.media.addImage("DCIM/Camera/", "late.png", day + 30)
        compose.onNodeWithText("重新整理").performClick()
        compose.onNodeWithText("重新整理媒体库？").assertIsDisplayed()
        compose.onNodeWithText("开始").performClick()
        g.awaitIdle()
        assertEquals("正在重建索引", ShadowToast.getTextOfLatestToast())
        assertEquals("7", stats()["全部"])
        assertEquals("3", stats()["照片"])
    }

    @Test fun aboutShowsVersionAndSharesFeedback() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.3"
        val g = launchGallery()
        openSettings()
        compose.onNodeWithText("版本 1.2.3").performClick()
        compose.onNodeWithText("v1.2.3").assertIsDisplayed()
        compose.onNodeWithText("反馈").performClick()
        // Padded with spaces; the shared text checked below comes out trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  网格很好用  ")
        compose.onNodeWithText("分享").performClick()
        val chooser = shadowOf(g.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("网格很好用", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun choicesSurviveRestart() {
        val g = launchGallery()
        openSettings()
        compose.onNodeWithContentDescription("深色模式").performClick()
        compose.onNodeWithText("紫色").performClick()
        compose.onNodeWithText("蓝色").performClick()
        g.model.setColumns(3)
        g.awaitIdle()

        g.scenario.recreate()
        // recreate gives the scenario a new activity, so a new LaunchedGallery wraps it with the
        // same media.
        val again = LaunchedGallery(g.scenario, g.media).apply { awaitIdle() }
        compose.onNodeWithText("蓝色").assertIsDisplayed()
        assertFalse(lightBars(again))

        // A new launch reads them back from storage.
        g.scenario.close()
        // A new launch after close, so the choices must come back from storage rather than from
        // the old activity.
        val fresh = LaunchedGallery(ActivityScenario.launch(GalleryActivity::class.java), g.media).apply { awaitIdle() }
        with(fresh.model.preferences) {
            assertTrue(dark)
            assertEquals(AppPalette.BLUE, palette)
            assertEquals(3, columns)
        }
        assertFalse(lightBars(fresh))
        fresh.scenario.close()
    }
}
