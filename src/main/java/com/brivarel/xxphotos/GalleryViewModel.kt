/*
 * Holds the gallery's library state and user preferences for the UI, and keeps preferences and
 * album bookkeeping in the "gallery" shared preferences. Album ids are "volume:path" strings with
 * any trailing slash trimmed. Two persisted sets, created albums and removed empty albums, decide
 * which empty albums appear in the library. refreshLibrary loads media in a coroutine and rebuilds
 * the album list, while create, merge, rename and move patch library.albumIds directly and persist
 * both sets. completeMove refreshes only after updateMediaAccess has stored an access value, and
 * the two revision counters bump so observers can react to finished operations.
 */
package com.brivarel.xxphotos

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.brivarel.xxphotos.collections.migrateRenamedAlbum
import com.brivarel.xxphotos.design.AppPalette
import com.brivarel.xxphotos.media.AlbumDestination
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.MediaRepository
import com.brivarel.xxphotos.media.readEmptyAlbumDirectories
import com.brivarel.xxphotos.media.renameEmptyAlbumDirectory

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GalleryViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    private val store = application.getSharedPreferences("gallery", Context.MODE_PRIVATE)
    val media = MediaRepository(application.contentResolver)
    var library by mutableStateOf(LibraryState())
        private set
    /**
     * A stored column count outside 3..5 is clamped on read, so a saved 7 loads as 5.
     */
    var preferences by mutableStateOf(
        GalleryPreferences(
            dark = store.getBoolean("dark", false),
            columns = store.getInt("cols", 4).coerceIn(3, 5),
            starredMedia = store.getStringSet("favorites", emptySet()).orEmpty().toSet(),
            palette = readPalette(store),
        ),
    )
        private set
    var viewerSession: List<Gallery.Item>? = null
    var pendingMove: PendingMove? = null
    var operationRevision by mutableStateOf(0)
        internal set
    var albumIdRevision by mutableStateOf(0)
        private set

    var trashTarget: Uri? = null
    /**
     * Backed by the SavedStateHandle under "trashAlbumIds", unlike trashTarget, which is a plain
     * field.
     */
    var trashAlbumIds: ArrayList<String>?
        get() = savedState.get<ArrayList<String>>("trashAlbumIds")
        set(value) = savedState.set("trashAlbumIds", value)

    private var indexing: Job? = null
    private var lastTrashedUri: Uri? = null
    internal var mediaAccess: MediaAccess? = null
    private var createdAlbums = store.getStringSet("created_albums", emptySet()).orEmpty().toSet()
    private var removedEmptyAlbums =
        store.getStringSet("removed_empty_albums", emptySet()).orEmpty().toSet()

    /**
     * Moves ids from the created set into the removed set, so later refreshes hide them even when
     * readEmptyAlbumDirectories still finds them on disk. Empty input returns before any write.
     */
    fun removeAlbums(ids: Collection<String>) {
        if (ids.isEmpty()) return
        createdAlbums = createdAlbums - ids.toSet()
        removedEmptyAlbums = removedEmptyAlbums + ids
        store.edit()
            .putStringSet("created_albums", createdAlbums)
            .putStringSet("removed_empty_albums", removedEmptyAlbums)
            .apply()
        library = library.copy(albumIds = library.albumIds - ids.toSet())
    }

    /**
     * A forced call with unchanged access still reloads, but keeps the current items visible while
     * loading because replaceItems is false.
     */
    fun updateMediaAccess(access: MediaAccess, force: Boolean = false) {
        val changed = mediaAccess != access
        if (!changed && !force) return
        mediaAccess = access
        refreshLibrary(access, replaceItems = changed)
    }

    private fun refreshLibrary(access: MediaAccess, replaceItems: Boolean = false) {
        // Cancels any earlier load so only the newest one writes library.
        indexing?.cancel()
        if (!access.library && !access.picked) {
            media.clearPreviews()
            library = LibraryState()
            return
        }
        // New access or no previous access starts from a fresh state with previews cleared;
        // otherwise the old items stay visible under the loading flag.
        library = if (replaceItems || !library.hasAccess) {
            media.clearPreviews()
            LibraryState(hasAccess = true, loading = true, limited = access.limited)
        } else library.copy(loading = true, failed = false)
        indexing = viewModelScope.launch {
            try {
                val items = media.load(access.library)
                // Builds the same id form as album creation, so a volume "external" with path
                // "DCIM/Trip/" gives "external:DCIM/Trip".
                val realAlbums = items.asSequence()
                    .map { "${it.volume()}:${it.path().trimEnd('/')}" }
                    .toSet()
                // Albums that hold media again are no longer treated as removed.
                val obsolete = removedEmptyAlbums - realAlbums
                // Writes to the store only when some removed album has gained media again.
                if (obsolete != removedEmptyAlbums) {
                    removedEmptyAlbums = obsolete
                    store.edit().putStringSet("removed_empty_albums", obsolete).apply()
                }
                library = LibraryState(
                    items = items,
                    albumIds = createdAlbums - removedEmptyAlbums,
                    hasAccess = true,
                    limited = access.limited,
                )
                // Directory scanning runs only with full library access. The removed set is
                // subtracted last, so it wins over both disk directories and created albums.
                if (access.fullLibrary) {
                    val diskAlbums = readEmptyAlbumDirectories(getApplication())
                    library = library.copy(
                        albumIds = diskAlbums + createdAlbums - removedEmptyAlbums,
                    )
                }
            }
            catch (cause: CancellationException) { throw cause }
            catch (cause: RuntimeException) {
                // Cancellation is rethrown just above, so a superseded load ends without being
                // logged as a failure. Other runtime errors keep the existing items and set
                // failed.
                Log.w("XPhotos", "Media index unavailable", cause)
                library = library.copy(loading = false, failed = true)
            }
        }
    }
    fun setDark(value: Boolean) { preferences = preferences.copy(dark = value); store.edit().putBoolean("dark", value).apply() }
    fun setPalette(value: AppPalette) { preferences = preferences.copy(palette = value); store.edit().putString("palette", value.name).apply() }
    fun setColumns(value: Int) { preferences = preferences.copy(columns = value); store.edit().putInt("cols", value).apply() }
    fun toggleStars(items: List<Gallery.Item>): Boolean {
        // If every id is already starred, all of them are unstarred; otherwise all are starred.
        // With one starred and one unstarred item, both end up starred and the result is true. An
        // empty list leaves stars unchanged and returns false, because all() holds on empty input.
        val ids = items.map { it.uri().toString() }; val all = ids.all { it in preferences.starredMedia }
        val stars = if (all) preferences.starredMedia - ids.toSet() else preferences.starredMedia + ids
        preferences = preferences.copy(starredMedia = stars); store.edit().putStringSet("favorites", stars).apply(); return !all
    }

    /**
     * Copies trashTarget so consumeTrashedUri can hand it out exactly once.
     */
    fun trashCompleted() { lastTrashedUri = trashTarget; operationRevision++ }

    fun mediaRestored() { operationRevision++ }

    fun consumeTrashedUri(): Uri? = lastTrashedUri.also { lastTrashedUri = null }

    /**
     * Matches the registered ids and the folders of loaded items, ignoring case in the path; the
     * volume part of an item must match exactly.
     */
    fun albumExists(destination: AlbumDestination): Boolean {
        val normalizedPath = destination.path.trimEnd('/')
        val id = "${destination.volume}:$normalizedPath"
        return library.albumIds.any { it.equals(id, true) } ||
            library.items.any {
                it.volume() == destination.volume &&
                    it.path().trimEnd('/').equals(normalizedPath, true)
            }
    }

    /**
     * Returns false without registering anything when an album with that id or path is already
     * present.
     */
    fun createEmptyAlbum(destination: AlbumDestination): Boolean {
        if (albumExists(destination)) return false
        registerEmptyAlbum("${destination.volume}:${destination.path.trimEnd('/')}")
        return true
    }

    /**
     * Sources are removed before the destination is registered. If the destination is one of the
     * sources, it therefore ends up visible.
     */
    fun mergeEmptyAlbums(sourceIds: Set<String>, destination: AlbumDestination) {
        removeAlbums(sourceIds)
        registerEmptyAlbum("${destination.volume}:${destination.path.trimEnd('/')}")
    }

    /**
     * Reverses removeAlbums for one id and adds it to the shown ids without a reload; adding an id
     * that is already present changes nothing.
     */
    internal fun registerEmptyAlbum(id: String) {
        createdAlbums = createdAlbums + id
        removedEmptyAlbums = removedEmptyAlbums - id
        store.edit()
            .putStringSet("created_albums", createdAlbums)
            .putStringSet("removed_empty_albums", removedEmptyAlbums)
            .apply()
        library = library.copy(albumIds = library.albumIds + id)
    }

    /**
     * complete runs on the view model scope only after the directory rename and the bookkeeping
     * have both finished.
     */
    fun renameEmptyAlbum(album: MediaAlbum, destination: AlbumDestination, complete: () -> Unit) {
        viewModelScope.launch {
            renameEmptyAlbumDirectory(getApplication(), album, destination)
            commitAlbumRename(album.id, destination, emptyAfterRename = true)
            complete()
        }
    }

    /**
     * The old id goes into the removed set, so a disk scan no longer shows it, and the new id is
     * cleared from that set. For example, renaming "v:A" to an empty "v:B" leaves created with
     * "v:B" and removed with "v:A". When the album keeps its media, the new id is not added to
     * created, since loaded items already list it.
     */
    internal fun commitAlbumRename(oldId: String, destination: AlbumDestination, emptyAfterRename: Boolean) {
        val newId = "${destination.volume}:${destination.path.trimEnd('/')}"
        createdAlbums = createdAlbums - oldId
        if (emptyAfterRename) createdAlbums = createdAlbums + newId
        removedEmptyAlbums = removedEmptyAlbums + oldId - newId
        store.edit()
            .putStringSet("created_albums", createdAlbums)
            .putStringSet("removed_empty_albums", removedEmptyAlbums)
            .apply()
        migrateRenamedAlbum(getApplication(), oldId, newId)
        if (emptyAfterRename) {
            library = library.copy(albumIds = library.albumIds - oldId + newId)
        }
        // Bumped even when library.albumIds is unchanged, so observers of album ids still see the
        // rename.
        albumIdRevision++
    }

    /**
     * count is the number of items that media.move reports as moved. It is passed to complete
     * after the library refresh has been started.
     */
    fun completeMove(pending: PendingMove, complete: (Int) -> Unit) {
        viewModelScope.launch {
            val removeSources = pending.sourceAlbums.isNotEmpty()
            val replaceClipData = removeSources || pending.newAlbum
            val destination = pending.destination
            val count = media.move(pending.items, destination, replaceClipData, pending.reservedNames)
            if (
                count > 0 &&
                pending.newAlbum &&
                destination != null
            ) {
                // A new album is registered only when at least one item arrived.
                registerEmptyAlbum("${destination.volume}:${destination.path.trimEnd('/')}")
            }
            // Renaming or dropping source albums happens only when every item moved; a partial
            // move leaves the source albums registered.
            if (count == pending.items.size) {
                when {
                    pending.renameFrom != null && destination != null ->
                        commitAlbumRename(pending.renameFrom, destination, emptyAfterRename = false)
                    removeSources -> {
                        removeAlbums(pending.sourceAlbums)
                    }
                }
            }
            operationRevision++
            mediaAccess?.let { refreshLibrary(it) }
            complete(count)
        }
    }
}
