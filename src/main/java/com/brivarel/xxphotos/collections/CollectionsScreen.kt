/*
 * Renders the album grid with an all/starred tab filter, a multi-select mode, and bottom sheets
 * for creating, renaming and merging albums, plus the card that draws one album. CollectionsScreen
 * reads its starred filter from a CollectionsController built over the "gallery" shared
 * preferences, then filters and sorts the incoming albums. It hands saveable state holders (tab,
 * managing flag, selection, sheet flags) to the header, grid-item and action-bar builders, which
 * can change them in place. Album changes leave only through the create, rename, merge and delete
 * callbacks; the screen only checks names and paths before enabling each confirm button. Grid
 * position resets on sort or empty-album changes and on each new scrollReset value, and the
 * scrolling chrome ties bar visibility to grid scrolling.
 */
package com.brivarel.xxphotos.collections

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.design.ScrollingBar
import com.brivarel.xxphotos.design.rememberScrollingChrome
import com.brivarel.xxphotos.design.SelectionBadge
import com.brivarel.xxphotos.design.SheetButton
import com.brivarel.xxphotos.design.SheetField
import com.brivarel.xxphotos.design.XPhotosSheet
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.albumPath
import com.brivarel.xxphotos.media.validAlbumName

@Composable
internal fun CollectionsScreen(
    albums: List<MediaAlbum>,
    loadPreview: suspend (Gallery.Item) -> Bitmap?,
    openAlbum: (String) -> Unit,
    createAlbum: (String) -> Unit,
    mergeAlbums: (List<MediaAlbum>, String, MediaAlbum?) -> Unit,
    deleteAlbums: (List<MediaAlbum>) -> Unit,
    renameAlbum: (MediaAlbum, String) -> Unit,
    refreshKey: Int = 0,
    navigation: @Composable () -> Unit,
    openSettings: () -> Unit = {},
    sort: AlbumSort = AlbumSort.DEFAULT,
    showEmptyAlbums: Boolean = true,
    scrollReset: Int = 0,
) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("gallery", Context.MODE_PRIVATE) }
    // A new refreshKey discards this controller and builds a fresh one over the same preferences.
    val collections = remember(prefs, refreshKey) { CollectionsController(GroupStore(prefs)) }
    val collectionsState = collections.state
    val selectedTab = rememberSaveable { mutableStateOf("all") }
    var selectedTabKey by selectedTab
    var createSheetVisible by rememberSaveable { mutableStateOf(false) }
    // Reruns whenever a new albums list arrives, so every album set the screen receives passes
    // through migrateAlbumFlags.
    LaunchedEffect(albums) { collections.migrateAlbumFlags(albums) }
    val tabs = listOf(AlbumTab("all", ""), AlbumTab("starred", ""))
    // indexOfFirst gives -1 for an unknown saved key, and coerceAtLeast turns that into 0, so the
    // screen falls back to the "all" tab.
    val currentTabIndex = tabs.indexOfFirst { it.key == selectedTabKey }.coerceAtLeast(0)
    val key = tabs[currentTabIndex].key
    // The starred tab keeps only albums whose albumKey is in the controller state. With
    // showEmptyAlbums off, albums with no items drop out on both tabs. Sorting runs after
    // filtering.
    val filtered = remember(key, collectionsState, albums, sort, showEmptyAlbums) {
        sort.order(
            albums.filter { album ->
                (key != "starred" || albumKey(album.id) in collectionsState) &&
                    (showEmptyAlbums || album.items.isNotEmpty())
            }
        )
    }
    val gridState = rememberLazyGridState()
    val chrome = rememberScrollingChrome(gridState) { gridState.canScrollBackward }
    // These hold the sort and visibility the grid was last positioned for. They are saved, so the
    // first composition and a configuration change both match the current values and do not
    // scroll.
    var appliedSort by rememberSaveable { mutableStateOf(sort) }
    var appliedEmptyVisibility by rememberSaveable { mutableStateOf(showEmptyAlbums) }
    LaunchedEffect(sort, showEmptyAlbums) {
        if (sort != appliedSort || showEmptyAlbums != appliedEmptyVisibility) {
            chrome.show()
            // requestScrollToItem takes effect on the next layout pass, which is when the
            // re-sorted list is measured.
            gridState.requestScrollToItem(0)
            appliedSort = sort
            appliedEmptyVisibility = showEmptyAlbums
        }
    }
    val managingState = rememberSaveable { mutableStateOf(false) }
    var managing by managingState
    // The selection is an ArrayList so it can live in saved state. Every change assigns a new
    // list, because mutating the list in place would not notify readers of the state.
    val selection = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var selectedIds by selection
    val mergeSheetState = rememberSaveable { mutableStateOf(false) }
    var mergeSheetVisible by mergeSheetState
    val renameSheetState = rememberSaveable { mutableStateOf(false) }
    var renameSheetVisible by renameSheetState
    // The set gives constant-time lookups. selected keeps only ids present in the current filtered
    // list, so ids hidden by a tab or filter change are not counted or acted on.
    val selectedSet = remember(selectedIds) { selectedIds.toSet() }
    val selected = remember(filtered, selectedSet) { filtered.filter { it.id in selectedSet } }
    fun toggleAlbum(id: String) {
        val ids = selectedIds.toHashSet()
        if (ids.contains(id)) ids.remove(id) else ids.add(id)
        selectedIds = ArrayList(ids)
    }
    // Leaving selection mode also clears the ids, so the next long-press starts from an empty
    // selection.
    val endSelection = {
        managing = false
        selectedIds = ArrayList()
    }
    // Back ends selection only while neither the rename nor the merge sheet is open.
    BackHandler(enabled = managing && !mergeSheetVisible && !renameSheetVisible, onBack = endSelection)
    // Each new scrollReset value scrolls the grid back to the top once.
    var handledScrollReset by rememberSaveable { mutableIntStateOf(0) }
    // handledScrollReset starts at 0, the default scrollReset, so the first composition does not
    // scroll. Because it is saved, a configuration change does not replay a reset that was already
    // handled.
    LaunchedEffect(scrollReset) {
        if (scrollReset != handledScrollReset) {
            chrome.show()
            gridState.scrollToItem(0)
            handledScrollReset = scrollReset
        }
    }
    val tabsState = rememberLazyListState()
    // This compares the tab row's visible item keys with the current tab key. It scrolls the row
    // only when the tab is off screen, so switching between two visible tabs leaves the row still.
    LaunchedEffect(key, currentTabIndex) {
        val visible = tabsState.layoutInfo.visibleItemsInfo.any { it.key == key }
        if (!visible) tabsState.animateScrollToItem(currentTabIndex)
    }
    Column(Modifier.fillMaxSize()) {
        // While managing, the header stays shown whatever the scroll state.
        ScrollingBar(
            visible = managing || chrome.visible,
            edge = Alignment.Top,
        ) {
            CollectionsHeaderContent(tabsState, tabs, key, selectedTab, managingState, openSettings)()
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 14.dp,
                    end = 6.dp,
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In selection mode the count is the number of selected albums in the current list;
            // otherwise it is the number of albums shown.
            val countText = if (managing) "${selected.size}" else "${filtered.size}"
            Text(countText, modifier = Modifier.padding(vertical = if (managing) 0.dp else 10.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (managing) Row {
                TextButton(endSelection) { Text("") }
                // An empty list is never "all selected". The button replaces the selection with
                // every shown id, or clears it.
                val allSelected = filtered.isNotEmpty() && filtered.size == selected.size
                TextButton({ selectedIds = if (allSelected) ArrayList() else ArrayList(filtered.map { it.id }) }) { Text(if (allSelected) "" else "") }
            }
        }
        Box(Modifier.weight(1f)) {
            // The grid feeds scroll deltas to the chrome only outside selection mode, so bars do
            // not hide while albums are being picked. The 80dp bottom padding exceeds the FAB's
            // 52dp size plus 18dp margin (70dp), so the last row can scroll clear of it.
            LazyVerticalGrid(
                GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (managing) Modifier else Modifier.nestedScroll(chrome)),
                state = gridState,
                contentPadding = PaddingValues(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // An empty list gets one full-width row spanning all three columns.
            if (filtered.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("") }
            // Album ids are the item keys, so they must be unique within filtered, because a lazy
            // grid rejects duplicate keys.
            items(filtered.size, key = { filtered[it].id }) { index ->
                CollectionsGridItem(filtered, collectionsState, key, selectedSet, loadPreview, managingState, selection, { openAlbum(it.id) })(index)
            }
            }
            if (!managing) {
                FloatingActionButton(
                    onClick = { createSheetVisible = true },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(18.dp)
                        .size(52.dp),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary
                ) { Text("") }
            }
        }
        // The action bar slides up from its own height over 180ms and vanishes at once on exit, so
        // it never overlaps the navigation bar that returns.
        AnimatedVisibility(
            visible = managing,
            enter = slideInVertically(tween(180)) { it },
            exit = ExitTransition.None,
        ) {
            with(ActionBarContent(selected, collectionsState, collections, endSelection, renameSheetState, mergeSheetState, deleteAlbums)) { this@AnimatedVisibility() }
        }
        if (!managing) {
            ScrollingBar(
                visible = chrome.visible,
                edge = Alignment.Bottom,
            ) { navigation() }
        }
    }
    if (renameSheetVisible) {
        // The sheet draws only when exactly one album is selected; otherwise nothing is shown even
        // though renameSheetVisible stays set.
        val target = selected.singleOrNull()
        if (target != null) {
            // The label is keyed by the target id, so another target starts again from its own
            // name.
            var renameLabel by rememberSaveable(target.id) { mutableStateOf(target.name) }
            val renameName = renameLabel.trim()
            val renamedPath = target.renamedPath(renameName)?.trimEnd(*charArrayOf())
            // A clash counts only against other albums on the same volume, comparing paths without
            // regard to case.
            val renameDuplicate = albums.any {
                it.id != target.id &&
                    it.volume == target.volume &&
                    it.path.equals(renamedPath, ignoreCase = true)
            }
            // A rename must be a valid name that differs from the current one ignoring case. For
            // example, "Trips" to "trips" is rejected. It also needs a path and must not clash.
            val renameValid = validAlbumName(renameName) &&
                !renameName.equals(target.name, ignoreCase = true) &&
                renamedPath != null &&
                !renameDuplicate
            XPhotosSheet(
                title = "",
                onDismiss = { renameSheetVisible = false }
            ) {
                // Edits are accepted up to 50 characters, or whenever the text gets shorter. A
                // 60-character existing name therefore cannot grow to 61 but can be cut to 59.
                SheetField(renameLabel, { if (it.length <= 50 || it.length < renameLabel.length) renameLabel = it }, "", isError = renameDuplicate || renameName.isNotEmpty() && !validAlbumName(renameName))
                if (renameDuplicate) {
                    SheetNote("此位置已有同名合集")
                }
                Spacer(Modifier.height(16.dp))
                // The sheet closes before the rename callback, and selection mode ends after it.
                SheetButton("", {
                    renameSheetVisible = false
                    renameAlbum(target, renameName)
                    endSelection()
                }, enabled = renameValid)
            }
        }
    }
    if (mergeSheetVisible) {
        val mergeLabelState = rememberSaveable { mutableStateOf("") }
        val mergeName = mergeLabelState.value.trim()
        // This is non-null only when every selected album sits on one volume. A mixed or empty
        // selection gives null and disables the merge.
        val mergeVolume = selected.map { it.volume }.distinct().singleOrNull()
        // Matches are searched across all volumes. Only those on the selection's volume become
        // merge destinations.
        val mergeMatches = remember(albums, mergeName) {
            albums.filter { it.path.isNotBlank() && it.name.equals(mergeName, ignoreCase = true) }
        }
        val mergeCandidates = mergeMatches.filter { it.volume == mergeVolume }
        // The chosen destination id is keyed by the typed name, so changing the name clears an
        // earlier pick.
        val mergeTargetIdState = rememberSaveable(mergeName) { mutableStateOf("") }
        // A single candidate is chosen automatically. With several, the user's picked id decides,
        // and with none the target is null.
        val mergeTarget = mergeCandidates.singleOrNull() ?: mergeCandidates.firstOrNull { it.id == mergeTargetIdState.value }
        // Merging needs a known volume and either a resolved destination or a valid name that no
        // album uses anywhere. For example, with the selection on volume A and "Pets" existing
        // only on volume B, matches is non-empty but target is null, so merging is blocked.
        val mergeValid = mergeVolume != null &&
            (mergeTarget != null || mergeMatches.isEmpty() && validAlbumName(mergeName))
        XPhotosSheet(
            title = "",
            onDismiss = { mergeSheetVisible = false }
        ) {
            CollectionsScreenSheetContent(
                selectedAlbums = selected,
                nameState = mergeLabelState,
                trimmed = mergeName,
                matches = mergeMatches,
                volume = mergeVolume,
                target = mergeTarget,
                destinations = mergeCandidates,
                valid = mergeValid,
                mergingState = mergeSheetState,
                mergeAlbums = mergeAlbums,
                activeState = selectedTab,
                endSelection = endSelection,
                targetIdState = mergeTargetIdState,
            )
        }
    }
    if (createSheetVisible) {
        var createLabel by rememberSaveable { mutableStateOf("") }
        val createName = createLabel.trim()
        // Unlike rename, creation checks the derived path against albums on every volume.
        val createDuplicate = albums.any {
            it.path.equals(albumPath(createName).trimEnd(*charArrayOf()), ignoreCase = true)
        }
        val createValid = validAlbumName(createName) && !createDuplicate
        XPhotosSheet(
            title = "",
            onDismiss = { createSheetVisible = false }
        ) {
            // The error state and the notes appear only once something non-blank has been typed. A
            // duplicate note takes priority over the invalid-name note.
            SheetField(createLabel, { if (it.length <= 50) createLabel = it }, "", isError = createLabel.isNotBlank() && !createValid)
            if (createDuplicate) {
                SheetNote("同名合集已存在")
            } else if (createLabel.isNotBlank() && !createValid) {
                SheetNote("请输入有效的合集名称")
            }
            Spacer(Modifier.height(16.dp))
            // Switching to "all" before creating puts the screen on the tab where the starred
            // filter does not apply.
            SheetButton("", { createSheetVisible = false; selectedTabKey = "all"; createAlbum(createName) }, enabled = createValid)
        }
    }
}

@Composable
internal fun SheetNote(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/**
 * A null selected means the card is outside selection mode, with no selected semantics and no
 * badge. A null onLongClick also drops the long-click label.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AlbumCard(album: MediaAlbum, starred: Boolean, selected: Boolean?, loadPreview: suspend (Gallery.Item) -> Bitmap?, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    val shape = RoundedCornerShape(13.dp)
    Column(
        Modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (selected == null) Modifier else Modifier.semantics { this.selected = selected })
            .combinedClickable(
                onLongClickLabel = if (onLongClick != null) "" else null,
                onLongClick = onLongClick,
                onClick = onClick
            )
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1.35f).background(MaterialTheme.colorScheme.surfaceContainerHighest)) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // This draws a 2×2 mosaic of the first four items at index row*2+column, so row 0
                // shows items 0 and 1 and row 1 shows items 2 and 3.
                repeat(2) { row ->
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                        repeat(2) { column ->
                            val item = album.items.getOrNull(row * 2 + column)
                            val cellModifier = Modifier.weight(1f).fillMaxHeight()
                            // Albums with fewer than four items fill the missing cells with a
                            // plain background, so a 1-item album shows one preview and three
                            // blank cells.
                            if (item == null) Box(cellModifier.background(MaterialTheme.colorScheme.surfaceVariant))
                            else BitmapPreview(item.uri(), null, cellModifier) { loadPreview(item) }
                        }
                    }
                }
            }
            if (selected != null) SelectionBadge(selected, Modifier.align(Alignment.BottomEnd).padding(4.dp))
            if (starred) Surface(Modifier.align(Alignment.TopEnd).padding(6.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primary) { Text("", Modifier, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        Column(Modifier.padding(horizontal = 9.dp, vertical = 8.dp)) {
            // The name is held to one line and ellipsized; the second line shows the item count.
            Text(album.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${album.items.size}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
