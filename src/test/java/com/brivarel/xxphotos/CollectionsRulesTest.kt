/*
 * Plain rule checks with no activity: items and albums are built by hand and passed to AlbumSort,
 * mediaAlbums, renamedPath and validAlbumName. Robolectric provides android.net.Uri, which the
 * item uris need.
 */
package com.brivarel.xxphotos

import android.net.Uri
import com.brivarel.xxphotos.collections.AlbumSort
import com.brivarel.xxphotos.collections.AlbumSortField
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.mediaAlbums
import com.brivarel.xxphotos.media.validAlbumName
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules under the collections page: album order, grouping of media into folder albums, the
// renamed folder's place and album name validity.
@RunWith(RobolectricTestRunner::class)
class CollectionsRulesTest {
    /**
     * Counter that gives each built item its own uri.
     */
    private var nextId = 1
    private fun item(path: String, video: Boolean = false, modified: Long = 0, volume: String = "external_primary") =
        Gallery.Item(
            Uri.parse("content://media/external/images/media/${nextId++}"), "x$nextId.jpg", if (video) "video/mp4" else "image/jpeg",
            path, LocalDateTime.of(2024, 1, 1, 0, 0), 0, 10, 4, 3, 0, volume, modified,
        )
    /**
     * The album id is the volume and the folder path joined by a colon, matching the ids in the
     * grouping test below.
     */
    private fun album(name: String, vararg items: Gallery.Item) = MediaAlbum("external_primary:Pictures/$name", name, "Pictures/$name", items.toList())

    @Test fun albumSortOrdersAndFlips() {
        // b has more items, a more photos: videos do not count; empty albums have no time and go last.
        val a = album("b", item("p", modified = 50), item("p", modified = 100), item("p"))
        val b = album("a", item("p", modified = 70), item("p", true), item("p", true), item("p", true))
        val c = album("c")
        val d = album("d")
        val albums = listOf(c, a, b, d)
        // DEFAULT keeps the order it is given.
        assertEquals(albums, AlbumSort.DEFAULT.order(albums))
        assertEquals(listOf(b, a, c, d), AlbumSort.NAME_ASC.order(albums))
        assertEquals(listOf(d, c, a, b), AlbumSort.NAME_DESC.order(albums))
        assertEquals(listOf(a, b, c, d), AlbumSort.COUNT_DESC.order(albums))
        assertEquals(listOf(c, d, b, a), AlbumSort.COUNT_ASC.order(albums))
        // a's newest change is 100 and b's is 70, so TIME_DESC puts a first and TIME_ASC puts b
        // first. The empty c and d stay last both ways, while COUNT_ASC puts them first with zero
        // photos.
        assertEquals(listOf(a, b, c, d), AlbumSort.TIME_DESC.order(albums))
        assertEquals(listOf(b, a, c, d), AlbumSort.TIME_ASC.order(albums))
        // A new field starts ascending only for names; the same field again flips it.
        assertEquals(AlbumSort.NAME_ASC, AlbumSort.DEFAULT.select(AlbumSortField.NAME))
        assertEquals(AlbumSort.NAME_DESC, AlbumSort.NAME_ASC.select(AlbumSortField.NAME))
        // Photo count and time start descending when newly chosen.
        assertEquals(AlbumSort.COUNT_DESC, AlbumSort.NAME_ASC.select(AlbumSortField.PHOTO_COUNT))
        assertEquals(AlbumSort.COUNT_ASC, AlbumSort.COUNT_DESC.select(AlbumSortField.PHOTO_COUNT))
        assertEquals(AlbumSort.TIME_DESC, AlbumSort.COUNT_ASC.select(AlbumSortField.MODIFIED))
        assertEquals(AlbumSort.DEFAULT, AlbumSort.TIME_DESC.select(AlbumSortField.DEFAULT))
    }

    @Test fun mediaIsGroupedByVolumeAndFolderAndKnownEmptyFoldersAreAdded() {
        val camera = listOf(item("DCIM/Camera/"), item("DCIM/Camera/"))
        // Same folder on another volume, so it forms its own album.
        val card = item("DCIM/Camera/", volume = "1234-5678")
        val shots = item("Pictures/Shots/")
        // The second camera item joins the first album although a card item and a shots item came
        // between. Here the albums come out in the order of their first items, and the known empty
        // folder comes after them.
        val albums = mediaAlbums(listOf(camera[0], card, shots, camera[1]), setOf("external_primary:Pictures/Empty"))
        assertEquals(
            listOf("external_primary" to camera, "1234-5678" to listOf(card), "external_primary" to listOf(shots), "external_primary" to emptyList()),
            albums.map { it.volume to it.items },
        )
        assertEquals(MediaAlbum("external_primary:Pictures/Empty", "Empty", "Pictures/Empty", emptyList()), albums.last())
        // A known id that already holds media is not listed twice.
        assertEquals(2, mediaAlbums(camera + shots, setOf(albums[0].id)).size)
    }

    @Test fun renamedPathKeepsTheParentAndAlbumNamesAreChecked() {
        val empty = MediaAlbum("external_primary:Pictures/Empty", "Empty", "Pictures/Empty", emptyList())
        // Only the last path segment is replaced; the result keeps the parent and ends with a
        // slash.
        assertEquals("Pictures/Holiday/", empty.renamedPath("Holiday"))
        // A top-level folder has no parent to keep, so it gets null.
        assertNull(MediaAlbum("external_primary:Top", "Top", "Top", emptyList()).renamedPath("New"))
        assertTrue(validAlbumName("Trip 2024"))
        assertTrue(validAlbumName("a".repeat(50)))
        // Rejected: empty, a leading or trailing dot, over 50 characters, and control characters.
        listOf("", ".trips", "trips.", "a".repeat(51), "a\u0007b", "a\nb").forEach { assertFalse(it, validAlbumName(it)) }
    }
}
