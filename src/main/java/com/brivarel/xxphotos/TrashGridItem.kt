/*
 * Draws one square cell of a lazy grid of trash entries. The cell shows a thumbnail that the
 * repository loads on demand and adds a duration badge for videos. A tap writes the item into the
 * shared selected state.
 */
package com.brivarel.xxphotos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaRepository
import com.brivarel.xxphotos.media.formatDuration

/**
 * The caller owns selected; this class only writes it.
 */
internal class TrashGridItem(
    private val items: List<Gallery.TrashEntry>,
    private val selected: MutableState<Gallery.Item?>,
    private val media: MediaRepository,
) {
    /**
     * Called with the cell's index inside a grid item lambda, so index must lie within items or
     * the list access throws.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val item = items[index].item()
        Box(
            Modifier
                .aspectRatio(1f)
                .semantics(mergeDescendants = false) {
                    // The accessibility label is just the URI's last path segment, and orEmpty
                    // keeps it non-null when the URI has no path.
                    contentDescription = item.uri().lastPathSegment.orEmpty()
                }
                .clickable(
                    onClickLabel = "查看回收站项目",
                    onClick = { selected.value = item },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Thumbnail is loaded lazily from the repository
            BitmapPreview(item.uri(), null, Modifier.fillMaxSize(), load = { media.thumbnail(item) })
            // The badge sits bottom-right over the thumbnail. The first padding keeps it off the
            // edge and the second pads the text inside its rounded background.
            if (item.video()) {
                Text(
                    formatDuration(item.duration()), Modifier
                        .align(Alignment.BottomEnd)
                        .padding(3.dp)
                        .background(Color.Black.copy(alpha = .65f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
