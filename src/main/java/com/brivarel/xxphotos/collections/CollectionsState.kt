package com.brivarel.xxphotos.collections

import android.content.Context
import com.brivarel.xxphotos.media.MediaAlbum

const val STARRED = "starred"
const val ALL = "all"

fun albumKey(id: String): String = "album:$id"

/** Group album-list entry marking an album as excluded. */
private fun excludedAlbumKey(id: String): String = "excluded:$id"

/**
 * Album ids in the starred facet. An album qualifies if its own key is starred,
 * or, when it hasn't been migrated, if any of its items' sources is.
 */
fun starredAlbumIds(context: Context, albums: List<MediaAlbum>): Set<String> {
    // Must name the same preferences file as migrateRenamedAlbum, or a rename would not carry the
    // album's stored markers.
    val data = GroupStore(context.getSharedPreferences("gallery", Context.MODE_PRIVATE))
    // && binds tighter than ||, so the migration check only gates the fallback on item sources.
    return albums
        .filter { album ->
            albumKey(album.id) in data.starred ||
                album.id !in data.migratedAlbums &&
                album.items.any { "album:${it.source()}" in data.starred }
        }
        .map { it.id }
        .toSet()
}

/**
 * Moves the starred, hidden and migrated markers and the group album entries
 * (plain and excluded) from [oldId] to [newId], then saves the [GroupStore].
 */
fun migrateRenamedAlbum(context: Context, oldId: String, newId: String) {
    val prefs = context.getSharedPreferences("gallery", Context.MODE_PRIVATE)
    val store = GroupStore(prefs)
    // remove returns true only when the old key existed, so the new key is added only for albums
    // that had it.
    if (store.starred.remove(albumKey(oldId))) store.starred.add(albumKey(newId))
    if (store.hidden.remove(albumKey(oldId))) store.hidden.add(albumKey(newId))
    if (store.migratedAlbums.remove(oldId)) store.migratedAlbums.add(newId)
    store.groups.forEach { group ->
        if (group.albums.remove(oldId)) group.albums.add(newId)
        if (group.albums.remove(excludedAlbumKey(oldId))) group.albums.add(excludedAlbumKey(newId))
    }
    store.save()
}
