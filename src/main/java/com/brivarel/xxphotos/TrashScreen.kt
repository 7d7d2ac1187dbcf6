/*
 * Shows the trash in a fixed-column grid and lets one entry at a time be restored from a bar at
 * the bottom. The entries come from media.loadTrash and are reloaded whenever operationRevision
 * changes. One selected state is shared by the grid cells, through TrashGridItem, and by the
 * bottom bar, which shows the chosen item's thumbnail, its name, a restore button and a close
 * button.
 */
package com.brivarel.xxphotos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.design.EmptyState
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.PageHorizontalPadding
import com.brivarel.xxphotos.design.SymbolIcon
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaRepository

@Composable
fun TrashScreen(
    media: MediaRepository,
    cols: Int,
    operationRevision: Int,
    restore: (Gallery.Item) -> Unit,
    back: () -> Unit
) {
    // Reloaded after every restore or trash, which bump operationRevision; null until the first load.
    val entries by produceState<List<Gallery.TrashEntry>?>(null, operationRevision) { value = media.loadTrash() }
    // The selection is dropped with each revision, so a restored item does not stay in the bar.
    val selected = remember(operationRevision) { mutableStateOf<Gallery.Item?>(null) }
    Column(Modifier.fillMaxSize()) {
        Header("回收站", back)
        // Null (not loaded yet) and an empty list both take the empty branch; the message below
        // tells them apart.
        val list = entries.orEmpty()
        if (list.isEmpty()) {
            EmptyState(if (entries == null) "正在读取回收站" else "回收站为空", Modifier.weight(1f))
        } else {
            // Rebuilt only when a new list arrives, not on every recomposition.
            val cell = remember(list) { TrashGridItem(list, selected, media) }
            LazyVerticalGrid(
                GridCells.Fixed(cols),
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Keyed by the item's uri string, so a cell keeps its place and state when a
                // reload keeps the item; lazy grid keys must be unique within the list.
                items(list.size, key = { list[it].item().uri().toString() }) { index -> with(cell) { invoke(index) } }
            }
        }
        selected.value?.let { item ->
            HorizontalDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = PageHorizontalPadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Loaded through the repository's thumbnail call and keyed by the same uri as the
                // grid cell.
                BitmapPreview(item.uri(), null, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp))) { media.thumbnail(item) }
                Text(item.name(), Modifier.weight(1f).padding(horizontal = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only calls restore; the selection stays until operationRevision changes or the
                // close button clears it.
                TextButton({ restore(item) }) { Text("恢复") }
                // Clears the selection without restoring, which hides the bar.
                IconButton({ selected.value = null }) { SymbolIcon(AppSymbol.CLOSE, "取消") }
            }
        }
    }
}
