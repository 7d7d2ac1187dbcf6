/*
 * Wraps a ContentResolver to load gallery items, render cached bitmap previews, and prepare or
 * perform MediaStore trash, restore and move operations. Loading either reads the whole library or
 * merges persisted picked URIs with whatever library read succeeds. Bitmaps are held in one cache
 * keyed by URI and pixel size, shared by every preview call until clearPreviews empties it. Trash,
 * restore and write requests come back as PendingIntents the caller launches for user consent,
 * while move updates RELATIVE_PATH directly and can rename items to avoid clashing names.
 */
package com.brivarel.xxphotos.media

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.util.Size
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Units step at 1024, 1048576 and 1073741824 bytes; larger sizes are divided as a Double, so 1536
 * bytes passes 1.5 in the kilobyte branch.
 */
fun formatBytes(bytes: Long) = when {
    bytes < 1024 -> "${bytes}"
    bytes < 1048576 -> String.format(Locale.ROOT, "", bytes / 1024.0)
    bytes < 1073741824 -> String.format(Locale.ROOT, "", bytes / 1048576.0)
    else -> String.format(Locale.ROOT, "", bytes / 1073741824.0)
}

/**
 * Passes whole minutes and leftover seconds: 125000 ms gives 2 and 5.
 */
fun formatDuration(millis: Long) = String.format(Locale.ROOT, "", millis / 60000, millis % 60000 / 1000)

class MediaRepository(private val resolver: ContentResolver) {
    private val previews = PreviewCache()

    fun hasPickedMedia(): Boolean = resolver.persistedUriPermissions.any { it.isReadPermission }
    fun keepMedia(uri: Uri) {
        runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }.onFailure { Log.w("XPhotos", "Unable to keep media permission", it) }
    }

    // Without library access, picked items come first, so distinctBy keeps the picked copy when a
    // URI appears in both; a failing library read just contributes nothing.
    suspend fun load(libraryAccess: Boolean): List<Gallery.Item> = withContext(Dispatchers.IO) {
        if (libraryAccess) Gallery.read(resolver)
        else (readPicked() + runCatching { Gallery.read(resolver) }.getOrDefault(emptyList()))
            .distinctBy { it.uri() }
            .sortedByDescending { it.time() }
    }

    private fun readPicked(): List<Gallery.Item> = resolver.persistedUriPermissions.mapNotNull { permission ->
        runCatching {
            // Entries are dropped for non-read grants, types other than image or video, and empty
            // cursors; any exception is logged and drops only that URI.
            if (!permission.isReadPermission) return@mapNotNull null
            val uri = permission.uri
            val type = resolver.getType(uri)?.takeIf { it.startsWith("image/") || it.startsWith("video/") } ?: return@mapNotNull null
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@mapNotNull null
                // Column 2 is the last-modified time in epoch milliseconds, turned into local
                // date-time in the system zone.
                val date = Instant.ofEpochMilli(cursor.getLong(2)).atZone(ZoneId.systemDefault()).toLocalDateTime()
                Gallery.Item(uri, cursor.getString(0).orEmpty(), type, "", date, 7, cursor.getLong(1), 0, 0, 0, uri.authority.orEmpty(), date.atZone(ZoneId.systemDefault()).toEpochSecond())
            }
        }.onFailure { Log.w("XPhotos", "Selected media unavailable", it) }.getOrNull()
    }.sortedByDescending { it.time() }

    suspend fun preview(item: Gallery.Item, pixels: Int, detail: Boolean): Bitmap {
        val key = item.uri() to pixels
        return previews[key] ?: withContext(Dispatchers.IO) {
            // The detail path uses loadThumbnail, which handles videos; the other path decodes the
            // image directly. Both store the result under the same key, so a later call with the
            // same pixel size hits the cache whichever path filled it.
            if (detail) resolver.loadThumbnail(item.uri(), Size(pixels, pixels), null).also { previews.put(key, it) } else decode(item.uri(), pixels).also { previews.put(key, it) }
        }
    }
    // Grid size; detail loads through loadThumbnail, which also reads videos.
    suspend fun thumbnail(item: Gallery.Item): Bitmap? = preview(item, 360, true)
    fun clearPreviews() = previews.evictAll()
    private fun decode(uri: Uri, pixels: Int): Bitmap {
        val source = ImageDecoder.createSource(resolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val largest = maxOf(info.size.width, info.size.height)
            // Sample size is the ceiling of largest side over pixels, at least 1: a 4000 px side
            // with 360 gives 12, decoding about 333 px.
            decoder.setTargetSampleSize(((largest + pixels - 1) / pixels).coerceAtLeast(1))
        }
    }

    suspend fun loadTrash(): List<Gallery.TrashEntry> = withContext(Dispatchers.IO) { Gallery.readTrash(resolver) }

    // The false flag takes the item back out of the trash.
    fun restoreRequest(item: Gallery.Item): PendingIntent = MediaStore.createTrashRequest(resolver, listOf(item.uri()), false)

    fun trashRequest(items: List<Gallery.Item>): PendingIntent = MediaStore.createTrashRequest(resolver, items.map { it.uri() }, true)

    // Updates to items this app doesn't own succeed only after the user grants this request.
    fun moveRequest(items: List<Gallery.Item>): PendingIntent = MediaStore.createWriteRequest(resolver, items.map { it.uri() })

    // A null destination matches on the per-type default folder on any volume; trailing slashes
    // are ignored on both sides.
    fun isInDestination(item: Gallery.Item, destination: AlbumDestination?): Boolean {
        val volumeMatches = destination == null || destination.volume == item.volume()
        if (!volumeMatches) return false
        val directory = item.path().trimEnd('/')
        return directory == (destination?.path ?: defaultMovePath(item)).trimEnd('/')
    }

    private fun defaultMovePath(item: Gallery.Item): String = if (item.video()) "Movies/XPhotos/" else "Pictures/XPhotos/"

    suspend fun move(
        items: List<Gallery.Item>,
        destination: AlbumDestination?,
        ensureUniqueNames: Boolean = false,
        reservedNames: Set<String> = emptySet(),
    ): Int = withContext(Dispatchers.IO) {
        // Names are all chosen before any update so clashes between the moved items themselves are
        // resolved too.
        val names = if (ensureUniqueNames) uniqueMoveNames(items, reservedNames) else emptyMap()
        // Counts only updates that changed at least one row.
        items.count { item ->
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.RELATIVE_PATH, destination?.path ?: defaultMovePath(item))
                // Items without a generated name keep their current display name.
                names[item.uri()]?.let { put(MediaStore.MediaColumns.DISPLAY_NAME, it) }
            }
            resolver.update(item.uri(), values, null, null) > 0
        }
    }

    private fun uniqueMoveNames(items: List<Gallery.Item>, existingNames: Set<String>): Map<Uri, String> {
        // Names already taken at the destination, plus each item's name once it has been claimed
        val existing = existingNames.mapTo(mutableSetOf(), String::lowercase)
        // Every name a generated copy must avoid: existing names, all item names and earlier copies
        val reserved = existing.toMutableSet()
        // Adding every item's own name means a generated copy can't take the name a later item
        // still holds.
        items.mapTo(reserved) { it.name().lowercase() }
        return buildMap {
            items.forEach { item ->
                val original = item.name()
                // The first item, compared case-insensitively, with a free name keeps it; later
                // duplicates fall through to numbering.
                if (existing.add(original.lowercase())) return@forEach
                val dot = original.lastIndexOf('.')
                // A dot at index 0 is not treated as an extension, so ".hidden" stays whole;
                // "IMG.jpg" becomes "IMG (2).jpg".
                val stem = if (dot > 0) original.substring(0, dot) else original
                val extension = if (dot > 0) original.substring(dot) else ""
                var copy = 2
                while (true) {
                    val candidate = "$stem ($copy)$extension"
                    // The suffix number climbs until a case-insensitive unused name is found,
                    // which is then reserved for later items.
                    if (reserved.add(candidate.lowercase())) {
                        put(item.uri(), candidate)
                        break
                    }
                    copy++
                }
            }
        }
    }
}
