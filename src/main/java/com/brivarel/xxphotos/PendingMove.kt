/*
 * Bundles items with a nullable destination; the other four fields default to empty sets, null and
 * false.
 */
package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.AlbumDestination
import com.brivarel.xxphotos.media.Gallery

data class PendingMove(
    val items: List<Gallery.Item>,
    val destination: AlbumDestination?,
    val sourceAlbums: Set<String> = emptySet(),
    val reservedNames: Set<String> = emptySet(),
    val renameFrom: String? = null,
    val newAlbum: Boolean = false,
)
