/*
 * Pairs a sort field with a direction; order reorders album lists by it, and select steps to the
 * next sort when a field is chosen.
 */
package com.brivarel.xxphotos.collections

import com.brivarel.xxphotos.media.MediaAlbum
import java.text.Collator

internal enum class AlbumSort(
    val field: AlbumSortField,
    val ascending: Boolean,
) {
    DEFAULT(AlbumSortField.DEFAULT, false),
    NAME_ASC(AlbumSortField.NAME, true),
    NAME_DESC(AlbumSortField.NAME, false),
    TIME_ASC(AlbumSortField.MODIFIED, true),
    TIME_DESC(AlbumSortField.MODIFIED, false),
    COUNT_ASC(AlbumSortField.PHOTO_COUNT, true),
    COUNT_DESC(AlbumSortField.PHOTO_COUNT, false);

    fun order(albums: List<MediaAlbum>): List<MediaAlbum> = when (field) {
        AlbumSortField.DEFAULT -> albums
        AlbumSortField.NAME -> {
            // A locale-aware collator compares names by language rules rather than raw code
            // points.
            val collator = Collator.getInstance()
            val base = Comparator<MediaAlbum> { left, right -> collator.compare(left.name, right.name) }
            albums.sortedWith(if (ascending) base else base.reversed())
        }
        AlbumSortField.PHOTO_COUNT -> {
            val base = compareBy<Pair<MediaAlbum, Int>> { it.second }
            // Counts only non-video items, so an album of five videos ranks as zero.
            albums.map { album -> album to album.items.count { !it.video() } }
                .sortedWith(if (ascending) base else base.reversed())
                .map { it.first }
        }
        AlbumSortField.MODIFIED -> {
            val base = if (ascending) naturalOrder<Long>() else reverseOrder()
            // Albums with no items, or whose newest time is zero, get null and sort last in both
            // directions.
            albums.map { album ->
                album to album.items.maxOfOrNull { it.modifiedSeconds() }?.takeIf { it > 0L }
            }.sortedWith(compareBy(nullsLast(base)) { it.second })
                .map { it.first }
        }
    }

    fun select(field: AlbumSortField): AlbumSort {
        if (field == AlbumSortField.DEFAULT) return DEFAULT
        // Choosing the current field again flips direction; a new field starts ascending for NAME
        // and descending otherwise, so TIME_DESC choosing PHOTO_COUNT gives COUNT_DESC.
        val nextAscending = if (field == this.field) !ascending else field == AlbumSortField.NAME
        return entries.first { it.field == field && it.ascending == nextAscending }
    }
}
