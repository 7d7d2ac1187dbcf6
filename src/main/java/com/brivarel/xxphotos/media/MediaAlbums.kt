/*
 * Groups gallery items into albums keyed by volume and folder, and adds known ids without items so
 * empty albums are listed too. Helpers derive an album name from a path, build a path, and check
 * names.
 */
@file:JvmName("MediaAlbumKt")

package com.brivarel.xxphotos.media

fun mediaAlbums(items: List<Gallery.Item>, knownIds: Set<String> = emptySet()): List<MediaAlbum> =
    items.groupBy { item -> "${item.volume()}:${item.path().trimEnd(*charArrayOf())}" }
        .let { groups ->
            val visibleIds = groups.keys + knownIds
            visibleIds.map { id ->
                val path = id.substringAfter(':')
                MediaAlbum(id, mediaAlbumName(path), path, groups[id].orEmpty())
            }
        }

fun mediaAlbumName(path: String) = path.trimEnd(*charArrayOf()).substringAfterLast('/').ifBlank { "" }

fun albumPath(name: String) = "DCIM/XPhotos/$name/"

/**
 * Names must be 1 to 50 characters, with no leading or trailing dot and no control characters.
 */
fun validAlbumName(name: String) =
    name.length in 1..50 && name.first() != '.' && name.last() != '.' && name.none { it in "" || it.isISOControl() }
