/*
 * Sorts albums whose id is starred ahead of the rest.
 */
package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.MediaAlbum

/**
 * Orders starred albums before unstarred albums.
 */
private class StarredAlbumComparator<T>(private val starred: Set<String>) :
    Comparator<MediaAlbum> {
    /**
     * Swapping b and a puts true before false; equal flags give 0.
     */
    override fun compare(a: MediaAlbum, b: MediaAlbum): Int =
        compareValuesBy(b, a) { it.id in starred }
}
