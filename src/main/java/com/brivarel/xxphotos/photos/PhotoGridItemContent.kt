/*
 * Renders one cell of a lazy photo grid: a square thumbnail with tap, long-press and accessibility
 * handling, plus corner badges. The class is built once with shared grid state, and invoke runs
 * per cell with an index into items. Selection is kept as a set of URI strings in selectedIds, and
 * selecting flags multi-select mode; both are MutableState, so a write from one cell recomposes
 * the others.
 */
package com.brivarel.xxphotos.photos

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.design.SelectionBadge
import com.brivarel.xxphotos.design.SymbolIcon
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.formatDuration

/**
 * Holds data and state shared by every cell; index addresses items, while photos is the list
 * handed to actions.open along with the tapped item.
 */
class PhotoGridItemContent(
    private val items: List<Gallery.Item>,
    private val actions: PhotoActions,
    private val photos: List<Gallery.Item>,
    private val selectedIds: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val thumbnail: suspend (Gallery.Item) -> Bitmap?,
    private val album: MediaAlbum?,
    private val starredMedia: Set<String>,
    private val showingStars: MutableState<Boolean>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so the grid's item count must match items.size.
        val item = items[index]
        // ── 单个媒体项 ────────────────────────────────────────────────────
        val uri = item.uri().toString()
        // Membership is by URI string, so entries with equal URIs select and deselect together.
        val selected = selectedIds.value.contains(uri)
        // The closure captures selected as of this composition; keying on it rebuilds the closure
        // when membership changes, so a tap on a selected item removes it and otherwise adds it.
        val toggle: () -> Unit = remember(selected, uri) {
            {
                selectedIds.value =
                    if (selected) selectedIds.value - uri else selectedIds.value + uri
            }
        }
        // Rebuilt when item or selected changes; selecting.value is read only when the semantics
        // block runs.
        val itemSemantics: SemanticsPropertyReceiver.() -> Unit = remember(item, selected) {
            {
                // Falls back to an empty label when the URI has no path segment.
                contentDescription = item.uri().lastPathSegment.orEmpty()
                this.selected = selecting.value && selected
            }
        }
        // Long press outside of selection mode enters multi-select with this item
        val startSelection: (() -> Unit)? = if (selecting.value) {
            // Passing null to combinedClickable leaves the cell with no long-press action while
            // already selecting.
            null
        } else {
            remember(uri) {
                {
                    selectedIds.value = selectedIds.value + uri
                    selecting.value = true
                }
            }
        }
        // Tap toggles the selection while selecting, otherwise opens the item
        val open: () -> Unit = remember(toggle, actions, item, photos) {
            {
                // selecting is read at tap time, not captured, so the remembered lambda follows
                // the current mode even after it flips.
                if (selecting.value) toggle() else actions.open(item, photos)
            }
        }
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .semantics(properties = itemSemantics)
                .combinedClickable(
                    onLongClickLabel = if (selecting.value) null else "进入多选",
                    onLongClick = startSelection,
                    onClick = open
                )
        ) {
            // Remembered per item so BitmapPreview gets a stable loader rather than a new lambda
            // on each recomposition.
            val load: suspend () -> Bitmap? = remember(thumbnail, item) {
                suspend { thumbnail(item) }
            }
            BitmapPreview(
                uri,
                null,
                Modifier.fillMaxSize(),
                load = load
            )
            // Top end: star badge for starred media
            val showStar = !selecting.value &&
                (album != null || !showingStars.value) &&
                starredMedia.contains(uri)
            // Shown only outside selection mode, for starred URIs, when an album is set or
            // showingStars is false; for example, with album null and showingStars true, a starred
            // item gets no badge.
            if (showStar) {
                // The first padding offsets the dark pill from the corner and the second insets
                // the icon inside it.
                Box(
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(3f.dp)
                        .background(
                            Color.Black.copy(alpha = 0.65f),
                            RoundedCornerShape(6.dp)
                        )
                        .padding(3f.dp)
                ) {
                    SymbolIcon(
                        AppSymbol.STAR_FILLED,
                        "已星标",
                        Color.White,
                        13.dp
                    )
                }
            }
            val containerColor = Color.Black.copy(alpha = 0.65f)
            // The bottom-end corner holds at most one badge: the selection badge while selecting,
            // else a duration pill for video, else a GIF label, else nothing.
            if (selecting.value) {
                SelectionBadge(
                    selected,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(3f.dp)
                )
            } else {
                if (item.video()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2f.dp),
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(3f.dp)
                            .background(containerColor, RoundedCornerShape(6.dp))
                            .padding(5f.dp, 2f.dp)
                    ) {
                        SymbolIcon(
                            AppSymbol.PLAY_ARROW,
                            tint = Color.White,
                            size = 12.dp
                        )
                        Text(
                            text = formatDuration(item.duration()),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.White
                        )
                    }
                } else if (item.mime() == "image/gif") {
                    // Only an exact image/gif MIME type gets this label.
                    Text(
                        text = "GIF",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(3f.dp)
                            .background(containerColor, RoundedCornerShape(6.dp))
                            .padding(5f.dp, 2f.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White
                    )
                }
            }
        }
    }
}
