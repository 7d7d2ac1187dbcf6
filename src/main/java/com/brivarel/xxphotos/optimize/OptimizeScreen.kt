/*
 * Shows one optimization tool's findings from the gallery and lets the user choose items to keep
 * or move to the trash. OptimizeToolScreen owns the state: the persisted set of kept URIs, the
 * info sheet flag, and a scan that is read from OptimizeScanCache or, once the user asks, computed
 * with scanMedia and written back. It filters the current tool's findings and hands plain values
 * and callbacks to OptimizeResult, which holds the checkbox selection and lays out the header,
 * scan button, grouped list and keep/trash bar. ResultRow draws one thumbnail row that either
 * opens the viewer or toggles a checkbox.
 */
package com.brivarel.xxphotos.optimize

import android.content.Context
import android.graphics.Bitmap
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.design.EmptyState
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.XPhotosSheet
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.mediaAlbumName

/**
 * Media items are identified by uri().toString() throughout; that string is what the kept set, the
 * starred set and the selection compare against.
 */
@Composable
fun OptimizeToolScreen(
    tool: OptimizeTool,
    cache: OptimizeScanCache,
    media: List<Gallery.Item>,
    starred: Set<String>,
    loading: Boolean,
    error: Boolean,
    preview: suspend (Gallery.Item) -> Bitmap?,
    openViewer: (Gallery.Item, List<Gallery.Item>) -> Unit,
    trash: (List<Gallery.Item>) -> Unit,
    refresh: () -> Unit,
    back: () -> Unit
) {
    val context = LocalContext.current
    // Kept choices survive restarts in a private preferences file under the "kept" key.
    val preferences = remember(context) { context.getSharedPreferences("optimization", Context.MODE_PRIVATE) }
    // The loaded set is copied with toSet so later edits never touch the set the preferences
    // returned; a null result falls back to empty.
    var kept by remember(preferences) { mutableStateOf((preferences.getStringSet("kept", emptySet()) ?: emptySet()).toSet()) }

    // Updates the in-memory state first so the UI recomposes at once, then writes asynchronously
    // with apply; passing an empty set clears every kept item.
    fun keep(values: Set<String>) {
        kept = values
        preferences.edit().putStringSet("kept", values).apply()
    }

    // Saveable so the sheet stays open across configuration changes, and reset whenever another
    // tool is shown.
    var infoOpen by rememberSaveable(tool) { mutableStateOf(false) }
    // Set by the scan button and cleared by the effect once the scan is saved or an error stops
    // it; while true the scan button is disabled.
    var requested by remember(tool) { mutableStateOf(false) }

    // Loads the cached scan when the inputs change; a fresh scan runs only after it was requested.
    val scan = key(media, starred, loading, error, tool) {
        // Because key wraps this block, any change to media, starred, loading, error or tool
        // starts a new group where current is null again, so the cache is read for the new inputs.
        var current by remember { mutableStateOf<Scan?>(null) }
        // Keyed only on requested; changes to the other inputs restart it through the surrounding
        // key instead.
        LaunchedEffect(requested) {
            if (error) {
                // Dropping the request here means a failed gallery read does not leave the button
                // stuck in its scanning state.
                requested = false
                return@LaunchedEffect
            }
            // While loading, a pending request is kept; when loading ends the key changes, a new
            // group runs this effect with requested still true, and the scan proceeds.
            if (loading || !requested) {
                if (!loading && current == null) {
                    current = cache.read(media, starred)
                }
                return@LaunchedEffect
            }
            // Results of other tools are preserved: with map plus, entries from the fresh scan
            // replace only the keys it contains, such as this tool's findings and unreadable
            // count.
            val last = current ?: cache.read(media, starred)
            val fresh = scanMedia(context.contentResolver, media, tool)
            val updated = Scan(
                last?.findings.orEmpty() + fresh.findings,
                last?.unreadable.orEmpty() + fresh.unreadable
            )
            // Saved before current is updated so the cache holds the same merged result the screen
            // shows.
            cache.save(media, starred, updated)
            current = updated
            requested = false
        }
        current
    }

    // Kept or starred entries are hidden without touching the scan itself, so clearing kept in the
    // info sheet brings them back without rescanning.
    val list = remember(scan, kept, starred, tool) {
        (scan?.findings?.get(tool).orEmpty()).filter {
            val id = it.item.uri().toString()
            id !in starred && id !in kept
        }
    }
    // Results count as ready only when this tool has an entry in the scan, even an empty list, and
    // nothing is loading, failing or scanning.
    val ready = scan?.findings?.containsKey(tool) == true && !loading && !error && !requested
    val unreadable = scan?.unreadable?.get(tool) ?: 0
    val canScan = !loading && !requested
    // The request is marked before refresh so that, if refresh reloads the gallery, the effect in
    // the group created afterwards still sees it.
    val onRefresh = {
        requested = true
        refresh()
    }
    val onInfoClick = { infoOpen = true }
    // Adds to the existing kept set; URIs that are already kept merge by set semantics.
    val onKeepItems = { items: List<Gallery.Item> -> keep(kept + items.map { it.uri().toString() }) }
    OptimizeResult(
        tool,
        list,
        ready,
        loading,
        requested,
        unreadable,
        error,
        preview,
        openViewer,
        trash,
        onRefresh,
        canScan,
        onKeepItems,
        onInfoClick,
        back
    )
    if (infoOpen) {
        XPhotosSheet(tool.label, { infoOpen = false }) {
            Text("已加星标或手动保留的媒体会从清理建议中排除。检测范围取决于图库权限。")
            // Disabled when nothing is kept; clears the whole kept set in one step.
            TextButton({ keep(emptySet()) }, enabled = kept.isNotEmpty(), content = clearKeptLabel)
        }
    }
}

/**
 * Stateless except for the checkbox selection; all data and actions come from OptimizeToolScreen.
 */
@Composable
private fun OptimizeResult(
    tool: OptimizeTool,
    list: List<Finding>,
    ready: Boolean,
    loading: Boolean,
    scanning: Boolean,
    unreadable: Int,
    error: Boolean,
    preview: suspend (Gallery.Item) -> Bitmap?,
    openViewer: (Gallery.Item, List<Gallery.Item>) -> Unit,
    trash: (List<Gallery.Item>) -> Unit,
    refresh: () -> Unit,
    canScan: Boolean,
    onKeep: (List<Gallery.Item>) -> Unit,
    onShowInfo: () -> Unit,
    back: () -> Unit
) {
    val duplicateResult = tool == OptimizeTool.DUPLICATE
    // Holds URI strings and is remembered per tool, so switching tools starts with nothing
    // checked; the state object itself is passed down so the header and item rows can change it.
    val checked = remember(tool) { mutableStateOf<Set<String>>(emptySet()) }
    var selected by checked
    // The selection is never pruned when the list shrinks; ids no longer in the list just drop out
    // here, so counts and actions cover only visible findings.
    val selectedItems = remember(list, selected) { list.filter { it.item.uri().toString() in selected }.map { it.item } }
    // Sequence handed to the viewer: each finding's reference, if any, followed by its item, with
    // repeated URIs removed after their first appearance.
    val previewItems = remember(list) {
        list.flatMap { listOfNotNull(it.reference, it.item) }.distinctBy { it.uri() }
    }
    // groupBy keeps the order in which each reference first appears; findings without a reference
    // fall into a null group.
    val grouped = remember(list) {
        list.groupBy { it.reference }
    }
    Column(Modifier.fillMaxSize()) {
        Header(tool.label, back) {
            OptimizeResultHeader(checked, selectedItems, list, ready, onShowInfo)
        }
        HorizontalDivider(thickness = 0.5.dp)
        Text(
            tool.description,
            Modifier
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    RoundedCornerShape(9.dp)
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp
        )
        // Label priority is scanning, then ready, then the first-scan prompt.
        Button(
            refresh,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            enabled = canScan
        ) { Text(if (scanning) "正在检测…" else if (ready) "重新检测此项" else "开始检测此项") }
        if (scanning) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 14.dp))
        if (unreadable > 0) {
            Text(
                "$unreadable 项无法读取",
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        if (ready) {
            if (duplicateResult) {
                // Negative sizes are clamped to zero: items of 2,000,000, -1 and 500,000 bytes
                // give 2,500,000.
                val reclaimable = remember(list) {
                    list.sumOf { it.item.bytes().coerceAtLeast(0L) }
                }
                val context = LocalContext.current
                Text(
                    "检出 ${list.size} 张可清理图片 · 预计释放 ${
                        Formatter.formatFileSize(
                            context,
                            reclaimable
                        )
                    }",
                    Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            } else Text(
                "检出 ${list.size} 张大图",
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Message priority: error beats ready, which beats scanning and then loading; for example,
        // an error during a scan shows the error text.
        if (list.isEmpty()) {
            EmptyState(
                when {
                    error -> "无法读取图库"
                    ready -> "未发现待检查项"
                    scanning -> "正在检测"
                    loading -> "正在读取图库"
                    else -> "尚未检测"
                }, Modifier.weight(1f)
            )
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each group with a reference is framed by the reference row above and a divider
                // below; the null group shows its findings alone.
                grouped.forEach { (reference, findings) ->
                    if (reference != null) {
                        item(key = "reference:${reference.uri()}") {
                            OptimizeResultRow(reference, duplicateResult, preview, openViewer, previewItems)
                        }
                    }
                    itemsIndexed(findings, key = { _, it -> it.item.uri().toString() }) { index, _ ->
                        OptimizeResultItem(findings, index, duplicateResult, preview, openViewer, previewItems, checked)
                    }
                    if (reference != null) item(key = "divider:${reference.uri()}", content = findingsDivider)
                }
            }
        }
        HorizontalDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Requiring ready blocks keep and trash while a scan, a load or an error is in
            // progress, even when items are still checked.
            val hasSelection = ready && selectedItems.isNotEmpty()
            TextButton({
                // The selection is cleared after keeping; trash leaves it, and trashed items fall
                // out of selectedItems once the list changes.
                onKeep(selectedItems); selected = emptySet()
            }, enabled = hasSelection, content = keepLabel)
            Text("已选 ${selectedItems.size} 项", fontSize = 12.sp)
            TextButton({ trash(selectedItems) }, enabled = hasSelection) {
                Text(
                    "移入回收站",
                    color = if (hasSelection) MaterialTheme.colorScheme.error else
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            }
        }
    }
}

/**
 * A null checked gives a plain row whose text area also opens the viewer; a Boolean turns that
 * area into a checkbox toggle that reports through onCheck. The thumbnail always opens the viewer.
 */
@Composable
internal fun ResultRow(
    item: Gallery.Item,
    detail: String?,
    duplicateResult: Boolean,
    checked: Boolean?,
    preview: suspend (Gallery.Item) -> Bitmap?,
    onOpen: () -> Unit,
    onCheck: (Boolean) -> Unit = {}
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        BitmapPreview(
            item,
            "查看 ${item.name()}",
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClickLabel = "查看", role = Role.Button, onClick = onOpen)
        ) { preview(item) }
        val action = if (checked == null) {
            Modifier.clickable(role = Role.Button, onClick = onOpen)
        } else {
            Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onCheck)
        }
        Row(
            Modifier
                .weight(1f)
                .then(action)
                .heightIn(min = 56.dp)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(item.name(), fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Album line appears only for duplicate results.
                if (duplicateResult) {
                    Text(
                        "合集：${mediaAlbumName(item.path())}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                val context = LocalContext.current
                // A null detail is left out, so the line then shows only the size; negative byte
                // counts show as zero.
                Text(
                    listOfNotNull(
                        detail,
                        Formatter.formatFileSize(context, item.bytes().coerceAtLeast(0L))
                    )
                        .joinToString(" · "),
                    color = MaterialTheme
                        .colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // The Checkbox has no handler of its own, so taps go through the row's toggleable and
            // the row acts as a single accessible checkbox.
            checked?.let { Checkbox(it, null, Modifier.padding(12.dp)) }
        }
    }
}
