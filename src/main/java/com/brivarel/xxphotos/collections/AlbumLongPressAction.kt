/*
 * A long press starts selection mode with only this album selected, which AlbumClickAction then
 * toggles.
 */
package com.brivarel.xxphotos.collections

import androidx.compose.runtime.MutableState
import com.brivarel.xxphotos.media.MediaAlbum

internal class AlbumLongPressAction(
    private val album: MediaAlbum,
    private val selection: MutableState<ArrayList<String>>,
    private val selecting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This replaces any earlier selection instead of appending to it.
        selection.value = arrayListOf(album.id)
        selecting.value = true
    }
}
