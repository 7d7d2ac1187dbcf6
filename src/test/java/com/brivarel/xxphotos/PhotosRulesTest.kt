/*
 * Checks how the library assigns each item a source category. One gallery is seeded with images
 * and videos in camera, screenshot, app and download folders. Each item's source index is mapped
 * through Gallery.SOURCES to its label, and the whole name-to-label map is compared in one
 * assertion.
 */
package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.Gallery
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosRulesTest {
    @get:Rule val compose = galleryComposeRule()

    @Test
    fun libraryClassifiesSources() {
        val g = launchGallery {
            addImage("DCIM/Camera/", "camera.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/Screenshots/", "shot.png", photoTakenAt(2024, 3, 1))
            // The name outweighs the folder here: this file sits in the camera folder yet is
            // expected under the same label as shot.png.
            addImage("DCIM/Camera/", "截屏_1.png", photoTakenAt(2024, 3, 1))
            // A screenshot-style name inside an app folder is also expected as a screenshot, not
            // as that app.
            addImage("Pictures/WeiXin/", "Screenshot_wx.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/WeiXin/", "wx.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/QQ/", "qq.png", photoTakenAt(2024, 3, 1))
            addImage("Download/Telegram/", "tg.png", photoTakenAt(2024, 3, 1))
            addImage("Download/", "dl.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/Misc/", "misc.png", photoTakenAt(2024, 3, 1))
            addVideo("DCIM/Screen recordings/", "rec.mp4", photoTakenAt(2024, 3, 1))
            // For videos the name does not decide: this clip in the camera folder is expected as
            // camera, while rec.mp4 gets its label from its screen-recordings folder.
            addVideo("DCIM/Camera/", "Screenshot_clip.mp4", photoTakenAt(2024, 3, 1))
        }
        val sources = g.model.library.items.associate { it.name to Gallery.SOURCES[it.source] }
        // The scenario is closed before asserting, so the activity is shut down even when the
        // assertion throws; this class has no @After to do it.
        g.scenario.close()
        assertEquals(
            mapOf(
                "camera.png" to "相机", "shot.png" to "截图", "截屏_1.png" to "截图", "Screenshot_wx.png" to "截图",
                "wx.png" to "微信", "qq.png" to "QQ", "tg.png" to "Telegram", "dl.png" to "下载", "misc.png" to "其他应用",
                "rec.mp4" to "录屏", "Screenshot_clip.mp4" to "相机",
            ),
            sources,
        )
    }
}
