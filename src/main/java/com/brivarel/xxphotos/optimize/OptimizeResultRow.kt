/*
 * Renders a group's kept reference item with a fixed note. It passes null for checked and gives no
 * check handler, unlike OptimizeResultItem, so this row never changes the selection.
 */
package com.brivarel.xxphotos.optimize

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivarel.xxphotos.media.Gallery

@Composable
internal fun LazyItemScope.OptimizeResultRow(
    reference: Gallery.Item,
    showAlbums: Boolean,
    preview: suspend (Gallery.Item) -> Bitmap?,
    openViewer: (Gallery.Item, List<Gallery.Item>) -> Unit,
    viewerItems: List<Gallery.Item>
) {
    ResultRow(
        item = reference,
        detail = "本组保留",
        duplicateResult = showAlbums,
        checked = null,
        preview = preview,
        onOpen = { openViewer(reference, viewerItems) }
    )
}
