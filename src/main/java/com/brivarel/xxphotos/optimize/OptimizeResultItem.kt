/*
 * Renders one finding as a checkable result row and keeps the shared checked set in step with that
 * row's checkbox.
 */
package com.brivarel.xxphotos.optimize

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brivarel.xxphotos.media.Gallery

@Composable
internal fun LazyItemScope.OptimizeResultItem(
    items: List<Finding>,
    index: Int,
    showAlbums: Boolean,
    preview: suspend (Gallery.Item) -> Bitmap?,
    openViewer: (Gallery.Item, List<Gallery.Item>) -> Unit,
    viewerItems: List<Gallery.Item>,
    checked: MutableState<Set<String>>
) {
    val item = items[index].item
    // The URI string is the selection key, matching the ids the header writes on select-all.
    val id = item.uri().toString()
    val selected = checked.value.contains(id)
    // A check adds the id and an uncheck removes it, each time assigning a new set so the state
    // changes. Re-adding an id that is already present leaves the set unchanged.
    ResultRow(
        item = item,
        detail = null,
        duplicateResult = showAlbums,
        checked = selected,
        preview = preview,
        onOpen = { openViewer(item, viewerItems) },
        onCheck = { value ->
            checked.value = if (value) checked.value + id else checked.value - id
        }
    )
}
