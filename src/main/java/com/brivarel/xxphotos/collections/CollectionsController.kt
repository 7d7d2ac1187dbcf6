package com.brivarel.xxphotos.collections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivarel.xxphotos.media.MediaAlbum

/**
 * Holds the Collections starred state backed by [GroupStore] and republishes
 * it as observable [state] after every write.
 */
internal class CollectionsController(private val store: GroupStore) {

    // ── Reactive state ────────────────────────────────────────────────────────

    /** Mirror of [GroupStore.starred], republished after each write. */
    var state by mutableStateOf(store.starred.toSet()); private set

    // ── Migration ─────────────────────────────────────────────────────────────

    /** One-time, per-album migration of ordinal album keys ("album:<number>")
     *  onto the stable [albumKey]s. Each album is migrated at most once, tracked
     *  in [GroupStore.migratedAlbums]: an album whose items match pending
     *  ordinal keys gains the corresponding starred/hidden key. The old ordinal
     *  keys are left in place. */
    fun migrateAlbumFlags(albums: List<MediaAlbum>) {
        // "album:12" counts as an ordinal key; "album:beach" does not.
        val ordinalKeys = (store.starred + store.hidden)
            .filter { it.substringAfter("album:").toIntOrNull() != null }
            .toSet()
        // With no ordinal keys nothing is saved or published.
        if (ordinalKeys.isEmpty()) return
        var changed = false
        for (album in albums) {
            // An album already in [GroupStore.migratedAlbums] is skipped even if
            // a pending ordinal key matches it.
            val overlap = album.items.map { "album:${it.source()}" }.toSet()
                .intersect(ordinalKeys)
            // Overlap is tested before add, so only albums with a matching key get recorded as
            // migrated; add returning false means the album was already migrated.
            if (overlap.isEmpty() || !store.migratedAlbums.add(album.id)) continue
            val id = albumKey(album.id)
            // One starred match is enough to star the whole album.
            if (overlap.any { it in store.starred }) store.starred.add(id)
            if (overlap.any { it in store.hidden }) store.hidden.add(id)
            changed = true
        }
        if (changed) publish()
    }

    // ── Album flags ───────────────────────────────────────────────────────────

    /** Pin/unpin albums by their ids. */
    fun setAlbumsStarred(ids: Collection<String>, starred: Boolean) {
        val keys = ids.map { albumKey(it) }
        if (starred) store.starred.addAll(keys) else store.starred.removeAll(keys.toSet())
        publish()
    }

    /**
     * Saves before publishing; state takes a fresh copy, so a changed starred set gives Compose a
     * new value to observe.
     */
    private fun publish() { store.save(); state = store.starred.toSet() }
}
