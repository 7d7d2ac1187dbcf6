package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.AlbumDestination
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaRepository
import com.brivarel.xxphotos.stubs.MediaProviderStub
import com.brivarel.xxphotos.stubs.SystemDialogs
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaMoveTest {
    @Test
    fun mergeIntoAnAlbumHoldingTheSameNameGivesUniqueNames() = runBlocking {
        val media = MediaProviderStub.install(Files.createTempDirectory("volume").toFile())
        SystemDialogs.grantMediaPermissions()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        media.add("Pictures/Trip/", "x.png", ByteArray(8) { 1 }, "image/png", 1_000)
        val upper = media.add("DCIM/Camera/", "X.PNG", ByteArray(8) { 2 }, "image/png", 2_000)
        val lower = media.add("DCIM/Other/", "x.png", ByteArray(8) { 3 }, "image/png", 3_000)
        val other = media.add("DCIM/Camera/", "y.png", ByteArray(8) { 4 }, "image/png", 4_000)
        val repository = MediaRepository(resolver)
        val items = Gallery.read(resolver).filter { it.path() != "Pictures/Trip/" }
        // The user accepts the write request the move needs.
        media.confirm(shadowOf(repository.moveRequest(items)).savedIntent.getIntExtra(MediaProviderStub.EXTRA_REQUEST, 0))

        val moved = repository.move(items, AlbumDestination("external_primary", "Pictures/Trip/"), ensureUniqueNames = true, reservedNames = setOf("x.png"))

        assertEquals(3, moved)
        val rows = listOf(other, lower, upper).map { media.row(it)!! }
        assertEquals(listOf("y.png", "x (2).png", "X (3).PNG"), rows.map { it["_display_name"] })
        rows.forEach { assertEquals("Pictures/Trip/", it["relative_path"]) }
    }
}
