/*
 * Builds the album selection's action bar, turning the selected albums and the set of starred keys
 * into four actions whose enabled states depend on the selection. Star and delete act at once and
 * then call endSelection. Rename and merge only set their shared boolean states to true.
 */
package com.brivarel.xxphotos.collections

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brivarel.xxphotos.design.Action
import com.brivarel.xxphotos.design.ActionBar
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.media.MediaAlbum

internal class ActionBarContent(
    private val selectedAlbums: List<MediaAlbum>,
    private val state: Set<String>,
    private val controller: CollectionsController,
    private val endSelection: () -> Unit,
    private val renaming: MutableState<Boolean>,
    private val merging: MutableState<Boolean>,
    private val deleteAlbums: (List<MediaAlbum>) -> Unit
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        val selectedIds = selectedAlbums.map { it.id }
        // This is true only when the selection is non-empty and every id's albumKey is in state,
        // so an empty selection shows the plain star.
        val allStarred = selectedIds.isNotEmpty() && selectedIds.all { state.contains(albumKey(it)) }

        val star = Action(
            symbol = if (allStarred) AppSymbol.STAR_FILLED else AppSymbol.STAR,
            label = if (allStarred) "取消星标" else "星标",
            enabled = selectedIds.isNotEmpty(),
            onClick = remember(controller, selectedIds, allStarred, endSelection) {
                {
                    // The negated flag means a fully starred selection is unstarred, while a
                    // partly starred one is starred as a whole.
                    controller.setAlbumsStarred(selectedIds, !allStarred)
                    endSelection()
                }
            }
        )
        // Rename is enabled only for exactly one album whose renamedPath("") is non-null.
        val rename = Action(
            symbol = AppSymbol.EDIT,
            label = "重命名",
            enabled = selectedAlbums.singleOrNull()?.renamedPath("") != null,
            onClick = remember(renaming) { { renaming.value = true } }
        )
        // Merge needs at least two selected albums.
        val merge = Action(
            symbol = AppSymbol.MERGE,
            label = "合并",
            enabled = selectedIds.size >= 2,
            onClick = remember(merging) { { merging.value = true } }
        )
        val delete = Action(
            symbol = AppSymbol.DELETE,
            label = "删除",
            enabled = selectedIds.isNotEmpty(),
            onClick = remember(deleteAlbums, selectedAlbums, endSelection) {
                {
                    deleteAlbums(selectedAlbums)
                    endSelection()
                }
            }
        )
        ActionBar(listOf(star, rename, merge, delete))
    }
}
