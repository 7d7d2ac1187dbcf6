package com.brivarel.xxphotos.optimize

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import com.brivarel.xxphotos.media.Gallery
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Scans [items] for the given [tool]. Large images are reported directly; otherwise
 * non-video items are grouped by size and then by content hash to find duplicates.
 * Items that could not be hashed are counted separately.
 */
suspend fun scanMedia(
    resolver: ContentResolver,
    items: List<Gallery.Item>,
    tool: OptimizeTool,
): Scan = withContext(Dispatchers.IO) {
    if (tool == OptimizeTool.LARGE) {
        val findings = items.filter { isLargeImage(it) }.map { Finding(it) }
        // No file is read for this tool, so the unreadable count is zero.
        return@withContext Scan(mapOf(tool to findings), mapOf(tool to 0))
    }
    // Only files of identical size can be identical, so hash within size groups.
    val sizeGroups = items.filter { !it.video() && it.bytes() > 0L }.groupBy { it.bytes() }
    val findings = ArrayList<Finding>()
    var unreadable = 0
    for (group in sizeGroups.values) {
        ensureActive()
        if (group.size < 2) continue
        val byHash = LinkedHashMap<String, MutableList<Gallery.Item>>()
        for (item in group) {
            val hash = readMedia { digest(resolver, item.uri(), item.bytes()) }
            // A null hash covers an unopened stream, a size mismatch or a caught error, and each
            // counts as unreadable.
            if (hash == null) unreadable++
            else byHash.getOrPut(hash) { ArrayList() }.add(item)
        }
        for (matches in byHash.values) {
            if (matches.size > 1) findings.addAll(duplicatesIn(matches))
        }
    }
    Scan(mapOf(tool to findings), mapOf(tool to unreadable))
}

/**
 * Runs a media read, returning null when it fails with an I/O, permission
 * or invalid-argument error.
 */
private inline fun <T> readMedia(read: () -> T): T? = try {
    read()
} catch (e: IOException) {
    null
} catch (e: SecurityException) {
    null
} catch (e: IllegalArgumentException) {
    null
}

/**
 * 10_485_760 is 10 × 1024 × 1024, so exactly 10 MiB is not large.
 */
internal fun isLargeImage(item: Gallery.Item): Boolean =
    item.mime().startsWith("image/") && item.bytes() > 10_485_760L

/** Keeps the oldest item of the group (ties broken by Uri) and reports the rest. */
internal fun duplicatesIn(group: List<Gallery.Item>): List<Finding> {
    // Ties on time fall back to the Uri string, so the same item is kept whatever order the group
    // arrives in. The group always has at least two members here, so minWith never sees an empty
    // list.
    val original = group.minWith(compareBy({ it.time() }, { it.uri().toString() }))
    return group.filter { it.uri() != original.uri() }.map { Finding(it, original) }
}

/** Returns null when the stream can't be opened or the bytes read differ from [size]. */
@Throws(IOException::class)
private suspend fun digest(resolver: ContentResolver, uri: Uri, size: Long): String? {
    val hash = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(65_536)
    val context = coroutineContext
    var read = 0L
    resolver.openInputStream(uri)?.use { stream ->
        while (true) {
            // Checked once per 64 KiB chunk. The resulting CancellationException is not one of the
            // types readMedia catches, so it propagates.
            context.ensureActive()
            val n = stream.read(buffer)
            if (n < 0) break
            hash.update(buffer, 0, n)
            read += n
        }
    } ?: return null
    // A file that shrank or grew while being read yields no hash.
    if (read != size) return null
    return Base64.encodeToString(hash.digest(), Base64.NO_WRAP)
}
