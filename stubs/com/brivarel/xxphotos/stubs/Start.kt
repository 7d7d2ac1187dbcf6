// The start: launches GalleryActivity under Robolectric (the host that stands in for a device) over
// the image and video files of the folder given as -Dfolder=PATH, each subfolder becoming a relative
// path ("DCIM/Camera/x.jpg" -> RELATIVE_PATH "DCIM/Camera/"). It grants the media permissions, waits
// for the library and its thumbnails, writes a picture of the screen to target/screen.png and
// prints the texts on screen. Not a test: surefire runs it only when asked,
// mvn test -Dtest=Start -Dfolder=PATH
package com.brivarel.xxphotos.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import com.brivarel.xxphotos.galleryComposeRule
import com.brivarel.xxphotos.launchGallery
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    @get:Rule
    val compose = galleryComposeRule()

    @Test
    fun start() {
        val folder = File(System.getProperty("folder") ?: error("Give the media folder: -Dfolder=PATH")).canonicalFile
        check(folder.isDirectory) { "$folder is not a folder" }
        val volume = Files.createTempDirectory("xxphotos-volume").toFile()
        val gallery = launchGallery(volume) {
            // Like the media scanner, hidden folders and folders holding .nomedia are skipped.
            val scanned = folder.walkTopDown().onEnter { it == folder || !it.name.startsWith(".") && !File(it, ".nomedia").exists() }
            scanned.filter { it.isFile && !it.name.startsWith(".") }.forEach { file ->
                val mime = MIME_TYPES[file.extension.lowercase()] ?: return@forEach
                // Width and height come from the image's bounds (MediaProviderStub.add), the date from the file's time.
                add(file.parentFile!!.relativeTo(folder).invariantSeparatorsPath, file, mime)
            }
        }
        compose.waitForIdle()
        val screen = File("target/screen.png").absoluteFile
        screen.parentFile!!.mkdirs()
        screen.outputStream().use { settledPicture(gallery.activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: $screen")
        println("Texts on screen:")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        gallery.scenario.close()
        volume.deleteRecursively()
    }

    // Draws the window until two pictures in a row agree (thumbnails decode in the background).
    private fun settledPicture(view: android.view.View, timeoutMs: Long = 15_000): Bitmap {
        val deadline = System.currentTimeMillis() + timeoutMs
        var last: Bitmap? = null
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            if (last != null && picture.sameAs(last) || System.currentTimeMillis() > deadline) return picture
            last = picture
            Thread.sleep(250)
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach { printTexts(it) }
    }

    private companion object {
        val MIME_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
            "mp4" to "video/mp4", "m4v" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm",
            "mkv" to "video/x-matroska", "mov" to "video/quicktime",
        )
    }
}
