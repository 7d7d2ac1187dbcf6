/*
 * Handles a tap on an album tile by editing the shared selection list or passing the album id to
 * openAlbum, depending on the selecting flag.
 */
package com.brivarel.xxphotos.collections

import androidx.compose.runtime.MutableState
import com.brivarel.xxphotos.media.MediaAlbum

internal class AlbumClickAction(
    private val selectedIds: Set<String>,
    private val album: MediaAlbum,
    private val openAlbum: (String) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<ArrayList<String>>
) : () -> Unit {
    override fun invoke() {
        // In selection mode a click toggles the album; otherwise it opens the album.
        if (selecting.value) {
            // Membership is checked against the selectedIds snapshot, not the live list; for
            // example, selection [a, b] with b in selectedIds becomes [a]. A new ArrayList is
            // built because minus and plus return a plain List.
            selection.value = ArrayList(
                if (album.id in selectedIds) selection.value - album.id else selection.value + album.id
            )
        } else {
            openAlbum(album.id)
        }
    }
}
