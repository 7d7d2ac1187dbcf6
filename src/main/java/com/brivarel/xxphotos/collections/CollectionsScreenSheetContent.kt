/*
 * Renders the body of the sheet for merging several selected albums into one, either an existing
 * album or a new one. Every input that decides what is shown, such as the trimmed name, the
 * matching albums, the volume, the target and the validity flag, is passed in by the caller and
 * not worked out here. The function writes only to caller-owned states: the typed name, the chosen
 * target id, the sheet-open flag and the active filter. When more than one same-named destination
 * exists, a radio list lets the user pick one by id. Confirming closes the sheet, calls
 * mergeAlbums, switches the active filter to "all" and ends selection.
 */
package com.brivarel.xxphotos.collections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.design.SheetButton
import com.brivarel.xxphotos.design.SheetField
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.validAlbumName

@Composable
internal fun ColumnScope.CollectionsScreenSheetContent(
    selectedAlbums: List<MediaAlbum>,
    nameState: MutableState<String>,
    trimmed: String,
    matches: List<MediaAlbum>,
    volume: String?,
    target: MediaAlbum?,
    destinations: List<MediaAlbum>,
    valid: Boolean,
    mergingState: MutableState<Boolean>,
    mergeAlbums: (List<MediaAlbum>, String, MediaAlbum?) -> Unit,
    activeState: MutableState<String>,
    endSelection: () -> Unit,
    targetIdState: MutableState<String>,
) {
    SheetNote("合并 ${selectedAlbums.size} 个合集。媒体移动完成后，原合集将从列表移除。")
    val name = nameState.value
    // The error flag is raised only when the input is non-empty, matches no existing album and
    // fails validAlbumName, so typing an existing album's name never shows an error.
    SheetField(
        name,
        { nameState.value = it },
        "合集名称",
        trimmed.isNotEmpty() && matches.isEmpty() && !validAlbumName(trimmed),
    )
    val note =
        when {
            volume == null -> "请选择同一存储卷上的合集"
            target != null -> "将移入已有合集「${target.name}」 · ${target.path}"
            destinations.size > 1 -> "找到多个同名合集，请选择目标文件夹"
            matches.isNotEmpty() -> "同名合集在其他存储卷，无法合并到该合集"
            trimmed.isEmpty() -> "输入已有合集名称可移入该合集，否则会新建合集"
            validAlbumName(trimmed) -> "将新建合集「$trimmed」"
            else -> "请输入有效的合集名称"
        }

    SheetNote(note)
    // Several same-named albums: let the user pick the destination folder.
    if (destinations.size > 1) {
        Column(modifier = Modifier.selectableGroup()) {
            destinations.forEach { destination: MediaAlbum ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = (target?.id == destination.id),
                            onClick = {
                                targetIdState.value = destination.id
                            },
                            role = Role.RadioButton
                        )
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = (target?.id == destination.id),
                        onClick = null,
                        modifier = Modifier
                            .padding(end = 12.dp)
                    )
                    Text(
                        text = destination.path,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    Spacer(modifier = Modifier.height(16.dp))
    // Needs valid input and at least two albums; with one album selected the button stays disabled
    // whatever valid is.
    val confirmEnabled = valid && selectedAlbums.size >= 2
    SheetButton(
        "确认合并",
        {
            // The sheet is closed first, then the merge runs with the current name and target,
            // then the filter resets to "all" and selection ends.
            mergingState.value = false
            mergeAlbums(selectedAlbums, trimmed, target)
            activeState.value = "all"
            endSelection()
        },
        confirmEnabled,
    )
    TextButton(
        onClick = { mergingState.value = false },
        modifier = Modifier.align(Alignment.CenterHorizontally),
    ) {
        Text("取消")
    }
}
