package com.brivarel.xxphotos

import android.net.Uri
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.optimize.Finding
import com.brivarel.xxphotos.optimize.OptimizeScanCache
import com.brivarel.xxphotos.optimize.OptimizeTool
import com.brivarel.xxphotos.optimize.Scan
import com.brivarel.xxphotos.optimize.duplicatesIn
import com.brivarel.xxphotos.optimize.scanMedia
import com.brivarel.xxphotos.stubs.MediaProviderStub
import com.brivarel.xxphotos.stubs.SystemDialogs
import java.nio.file.Files
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OptimizeRulesTest {
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    @Test
    fun duplicatesGroupByContentAndKeepTheEarliest() = runBlocking {
        val media = MediaProviderStub.install(Files.createTempDirectory("volume").toFile())
        SystemDialogs.grantMediaPermissions()
        val x = ByteArray(64) { 1 }
        val y = ByteArray(64) { 2 } // same size as x, other content
        media.add("DCIM/Camera/", "x1.png", x, "image/png", 3_000)
        media.add("DCIM/Camera/", "x2.png", x, "image/png", 1_000)
        media.add("Pictures/A/", "x3.png", x, "image/png", 1_000) // same time as x2: the order of uris decides
        media.add("DCIM/Camera/", "y1.png", y, "image/png", 500)
        media.add("DCIM/Camera/", "y2.png", y, "image/png", 4_000)
        media.add("DCIM/Camera/", "v1.mp4", x, "video/mp4", 100, 16, 9)
        media.add("DCIM/Camera/", "v2.mp4", x, "video/mp4", 200, 16, 9)
        val items = Gallery.read(resolver)

        val scan = scanMedia(resolver, items, OptimizeTool.DUPLICATE)
        val found = scan.findings.getValue(OptimizeTool.DUPLICATE).map { it.item.name() to it.reference?.name() }.toSet()
        assertEquals(setOf("x1.png" to "x2.png", "x3.png" to "x2.png", "y2.png" to "y1.png"), found)
        assertEquals(0, scan.unreadable.getValue(OptimizeTool.DUPLICATE))
        val copies = items.filter { it.name().startsWith("x") }
        assertEquals(duplicatesIn(copies), duplicatesIn(copies.reversed()).sortedBy { copies.indexOf(it.item) })
    }

    @Test
    fun cachedScanHoldsOnlyForTheSameItemsAndStars() = runBlocking {
        fun item(id: Long, path: String = "DCIM/Camera/") = Gallery.Item(
            Uri.parse("content://media/external_primary/images/media/$id"), "$id.png", "image/png", path,
            LocalDateTime.of(2024, 1, 1, 0, 0).plusHours(id), 0, 100, 4, 3, 0, "external_primary", 0,
        )
        val items = listOf(item(1), item(2), item(3))
        val scan = Scan(mapOf(OptimizeTool.DUPLICATE to listOf(Finding(items[1], items[0]))), mapOf(OptimizeTool.DUPLICATE to 1))
        val cache = OptimizeScanCache(RuntimeEnvironment.getApplication())
        cache.save(items, setOf(items[2].uri().toString()), scan)

        assertEquals(scan, cache.read(items.reversed(), setOf(items[2].uri().toString())))
        assertNull(cache.read(items, emptySet()))
        assertNull(cache.read(items + item(4), setOf(items[2].uri().toString())))
        assertNull(cache.read(listOf(items[0], item(2, "Pictures/Moved/"), items[2]), setOf(items[2].uri().toString())))
    }
}
