package com.brivarel.xxphotos

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import com.brivarel.xxphotos.stubs.MediaProviderStub
import com.brivarel.xxphotos.stubs.SystemDialogs
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

// Shared set-up for tests that launch GalleryActivity over the stand-ins in stubs/: the media
// provider with its storage volume, and the system dialogs. Use with
// @RunWith(RobolectricTestRunner::class), @GraphicsMode(GraphicsMode.Mode.NATIVE) (Robolectric's
// legacy graphics cannot decode the provider's files, and the app decodes every thumbnail) and
// `@get:Rule val compose = galleryComposeRule()`.

/**
 * An empty compose rule whose effects run on the main looper, as on a device. The default rule's
 * dispatcher is unconfined: an effect that returns from `withContext(Dispatchers.IO)` (thumbnails,
 * covers, scans) would go on on that worker thread and recompose beside the main thread. Here such
 * continuations wait in the dispatcher's queue, and the main looper runs them whenever it is idle.
 * After each test the main looper runs once more: Compose's main dispatcher, which applies global
 * state changes, is one per JVM, and a callback it posted that Robolectric's reset then drops
 * would leave every later test never idle.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
fun galleryComposeRule(): ComposeTestRule {
    val effects = StandardTestDispatcher()
    Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
    val rule = createEmptyComposeRule(effects)
    return object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description): Statement = object : Statement() {
            override fun evaluate() = try {
                rule.apply(base, description).evaluate()
            } finally {
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}

/** A real image file's bytes: a [width]×[height] picture of [color], PNG or (with [jpeg]) JPEG. */
fun imageBytes(width: Int = 40, height: Int = 30, color: Int = Color.RED, jpeg: Boolean = false): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val format = if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
    return ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()
}

/** Adds a real image (see [imageBytes]) to the media provider; the MIME type follows [name]'s extension. */
fun MediaProviderStub.addImage(
    relativePath: String,
    name: String,
    dateTakenMillis: Long,
    width: Int = 40,
    height: Int = 30,
    color: Int = Color.RED,
    trashed: Boolean = false,
): Uri {
    val jpeg = name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg")
    return add(relativePath, name, imageBytes(width, height, color, jpeg), if (jpeg) "image/jpeg" else "image/png", dateTakenMillis, trashed = trashed)
}

/**
 * Adds a video row over a file of placeholder bytes: enough for listing, moving and trashing (its
 * thumbnail is the provider's plain frame).
 */
fun MediaProviderStub.addVideo(relativePath: String, name: String, dateTakenMillis: Long, durationMs: Long = 5_000, trashed: Boolean = false): Uri =
    add(relativePath, name, ByteArray(1024), "video/mp4", dateTakenMillis, 1920, 1080, durationMs, trashed)

/** A launched GalleryActivity with the media provider it reads. */
class LaunchedGallery(val scenario: ActivityScenario<GalleryActivity>, val media: MediaProviderStub) {
    val activity: GalleryActivity = run {
        var launched: GalleryActivity? = null
        scenario.onActivity { launched = it }
        launched!!
    }
    val model: GalleryViewModel get() = ViewModelProvider(activity)[GalleryViewModel::class.java]

    /** Runs the main looper until the view model's background work (loading, moving) has finished. */
    fun awaitIdle(timeoutMs: Long = 10_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (model.viewModelScope.coroutineContext.job.children.none { it.isActive }) break
            check(System.currentTimeMillis() < deadline) { "The gallery was still busy after $timeoutMs ms" }
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the last trash, restore or move confirmation dialog, then waits for the app. */
    fun confirm(accept: Boolean = true) {
        SystemDialogs.confirm(activity, accept)
        awaitIdle()
    }

    /** Answers the media permission dialog (see SystemDialogs.answerPermissionRequest), then waits. */
    fun answerPermissions(grant: Boolean = true, selected: Collection<Uri>? = null) {
        SystemDialogs.answerPermissionRequest(activity, grant, selected)
        awaitIdle()
    }

    /** Answers the document picker with [uris], then waits. */
    fun pickDocuments(uris: List<Uri>) {
        SystemDialogs.pickDocuments(activity, uris)
        awaitIdle()
    }
}

// Robolectric's native graphics look up their JNI classes on first use; a first use from a
// background decoding thread can abort the JVM ("JniConstants: Class not found: java/nio/FloatBuffer").
// Decoding once from a file descriptor on the main thread does that lookup before the app starts.
private fun warmUpNativeGraphics() {
    if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
    val file = File.createTempFile("warm-up", ".png")
    try {
        file.writeBytes(imageBytes(1, 1))
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)).copyPixelsToBuffer(ByteBuffer.allocate(64))
    } finally {
        file.delete()
    }
}

private val launched = mutableListOf<ActivityScenario<GalleryActivity>>()

/** Closes the activities the test launched; test classes call it @After, so no sheet or animation outlives a test. */
fun closeGalleries() {
    launched.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
    launched.clear()
}

/**
 * Installs the media provider over [root] (a new temporary folder by default), lets [media] add the
 * items, grants the media permissions when [grant] is true, launches GalleryActivity and waits
 * until its library has loaded.
 */
fun launchGallery(
    root: File = Files.createTempDirectory("gallery-volume").toFile(),
    grant: Boolean = true,
    media: MediaProviderStub.() -> Unit = {},
): LaunchedGallery {
    val provider = MediaProviderStub.install(root).apply(media)
    warmUpNativeGraphics()
    if (grant) SystemDialogs.grantMediaPermissions()
    return LaunchedGallery(ActivityScenario.launch(GalleryActivity::class.java).also { launched += it }, provider).apply { awaitIdle() }
}
