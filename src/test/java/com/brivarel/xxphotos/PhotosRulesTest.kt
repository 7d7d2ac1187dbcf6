package com.brivarel.xxphotos

import android.net.Uri
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.photos.MediaType
import com.brivarel.xxphotos.photos.dayText
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosRulesTest {
    private fun item(mime: String, source: Int) =
        Gallery.Item(Uri.parse("content://media/x/1"), "x", mime, "DCIM/", LocalDateTime.of(2024, 3, 5, 12, 0), source, 1, 1, 1, 0, "external_primary", 0)

    @Test
    fun mediaTypeMatchesAndDayText() {
        val photo = item("image/png", 0)
        val screenshot = item("image/png", 1)
        val video = item("video/mp4", 0)
        val recording = item("video/mp4", 2)
        fun shown(type: MediaType) = listOf(photo, screenshot, video, recording).filter(type::matches)
        assertEquals(listOf(photo, screenshot, video, recording), shown(MediaType.ALL))
        assertEquals(listOf(photo), shown(MediaType.PHOTO))
        assertEquals(listOf(screenshot, recording), shown(MediaType.SCREENSHOT))
        assertEquals(listOf(video, recording), shown(MediaType.VIDEO))

        val today = LocalDate.of(2024, 3, 5)
        assertEquals("今天  星期二", dayText(today, today, false))
        assertEquals("3月4日  星期一", dayText(today.minusDays(1), today, false))
        assertEquals("2024年3月5日  星期二", dayText(today, today, true))
    }

    @Test
    fun libraryClassifiesSources() {
        val g = launchGallery {
            addImage("DCIM/Camera/", "camera.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/Screenshots/", "shot.png", photoTakenAt(2024, 3, 1))
            addImage("DCIM/Camera/", "截屏_1.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/WeiXin/", "Screenshot_wx.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/WeiXin/", "wx.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/QQ/", "qq.png", photoTakenAt(2024, 3, 1))
            addImage("Download/Telegram/", "tg.png", photoTakenAt(2024, 3, 1))
            addImage("Download/", "dl.png", photoTakenAt(2024, 3, 1))
            addImage("Pictures/Misc/", "misc.png", photoTakenAt(2024, 3, 1))
            addVideo("DCIM/Screen recordings/", "rec.mp4", photoTakenAt(2024, 3, 1))
            addVideo("DCIM/Camera/", "Screenshot_clip.mp4", photoTakenAt(2024, 3, 1))
        }
        val sources = g.model.library.items.associate { it.name to Gallery.SOURCES[it.source] }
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
