package com.brivarel.xxphotos.collections

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum

/**
 * Grid cell for one album. The starred badge is hidden in the Starred facet and
 * while selecting; outside selection mode the card also gets a long-press action.
 */
internal class CollectionsGridItem(
    val items: List<MediaAlbum>,
    val stateKeys: Set<String>,
    val activeKey: String,
    val selectedIds: Set<String>,
    val loadPreview: suspend (Gallery.Item) -> Bitmap?,
    val selecting: MutableState<Boolean>,
    val selection: MutableState<ArrayList<String>>,
    val openAlbum: (MediaAlbum) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val album = items[index]
        val key = albumKey(album.id)
        // The badge shows only when the album key is in stateKeys, the facet is not "starred", and
        // no selection is active.
        val starred = key in stateKeys && activeKey != "starred" && !selecting.value
        // Null outside selection mode, so the card gets no checked state at all.
        val checked = if (selecting.value) album.id in selectedIds else null
        // Tap toggles the album while selecting, otherwise opens it.
        val onClick: () -> Unit = remember(selecting, selection, selectedIds, album, openAlbum) {
            {
                if (selecting.value) {
                    // Toggles against the selectedIds snapshot, not selection.value, which is why
                    // selectedIds is a remember key.
                    selection.value =
                        ArrayList(if (album.id in selectedIds) selectedIds - album.id else selectedIds + album.id)
                } else {
                    openAlbum(album)
                }
            }
        }
        // Long press starts selection with this album.
        val onLongClick: (() -> Unit)? = if (!selecting.value) {
            remember(selection, album, selecting) {
                {
                    // Replaces any earlier selection with just this album before turning selection
                    // mode on.
                    selection.value = arrayListOf(album.id)
                    selecting.value = true
                }
            }
        } else {
            null
        }
        AlbumCard(
            album,
            starred,
            checked,
            loadPreview,
            onClick,
            onLongClick,
        )
    }
}
