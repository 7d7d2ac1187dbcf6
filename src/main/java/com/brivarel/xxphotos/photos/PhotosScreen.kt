/*
 * Shows the media gallery as a grid grouped by day, filtered by type, by the starred flag and by
 * year, or shows one album's items unfiltered. Items pass from the `items` or `album` parameter
 * through type or star filtering, then year extraction and year filtering, and end up as per-date
 * sections. Those sections feed both the lazy grid and the month rail's scroll anchors. Selection
 * mode, scroll-to-top and post-operation cleanup run on local state plus two counter parameters,
 * each checked against the last value handled. The month rail turns a vertical drag position into
 * a month anchor index and asks the grid to jump there.
 */
package com.brivarel.xxphotos.photos

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivarel.xxphotos.design.Action
import com.brivarel.xxphotos.design.ActionBar
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.EmptyState
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.HeaderTab
import com.brivarel.xxphotos.design.PageHorizontalPadding
import com.brivarel.xxphotos.design.ScrollingBar
import com.brivarel.xxphotos.design.rememberScrollingChrome
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum
import com.brivarel.xxphotos.media.formatBytes
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Order of the type tabs; the starred tab is added separately after these.
 */
private val galleryTypes = listOf(MediaType.ALL, MediaType.PHOTO, MediaType.SCREENSHOT, MediaType.VIDEO)
/**
 * Day header for the gallery: month, day and weekday in the Chinese locale. It has no year because
 * the grid shows one year at a time.
 */
private val dayFormat = DateTimeFormatter.ofPattern("M月d日  EEEE", Locale.CHINA)
/**
 * Album headers include the year because album items are never split by year.
 */
private val albumDayFormat = DateTimeFormatter.ofPattern("yyyy年M月d日  EEEE", Locale.CHINA)
// 为 true 时年份栏随向下滚动自动收起。
private const val AutoHideYears = false
/**
 * Weekday alone, shown after the "today" prefix.
 */
private val weekday = DateTimeFormatter.ofPattern("EEEE", Locale.CHINA)

/**
 * The caller increments `operationRevision` after an action completes to drop the selection, and
 * increments `scrollReset` to return to the top. Each is checked against the last value handled,
 * so recomposing with the same number does nothing.
 */
@Composable
fun PhotosScreen(
    items: List<Gallery.Item>,
    starredMedia: Set<String>,
    columns: Int,
    loading: Boolean,
    failed: Boolean,
    thumbnail: suspend (Gallery.Item) -> Bitmap?,
    actions: PhotoActions,
    navigation: @Composable () -> Unit,
    onBrowse: () -> Unit = {},
    album: MediaAlbum? = null,
    onBack: () -> Unit = {},
    operationRevision: Int = 0,
    scrollReset: Int = 0,
) {
    // Type, starred flag and year survive configuration changes through `rememberSaveable`, while
    // selection state below is plain `remember` and resets.
    val typeState = rememberSaveable { mutableStateOf(MediaType.ALL) }
    val type by typeState
    val starredOnlyState = rememberSaveable { mutableStateOf(false) }
    val starredOnly by starredOnlyState
    // Zero means no explicit choice; `activeYear` then falls back to the newest year.
    var selectedYear by rememberSaveable { mutableIntStateOf(0) }
    var yearsCollapsed by rememberSaveable { mutableStateOf(false) }
    val selectionModeState = remember { mutableStateOf(false) }
    var selectionMode by selectionModeState
    val selectedIdsState = remember { mutableStateOf(setOf<String>()) }
    var selectedIds by selectedIdsState
    // Starts at the incoming revision so the first composition does not treat the current value as
    // a new operation.
    var handledOperationRevision by remember { mutableIntStateOf(operationRevision) }
    // Saved and starting at 0, so a nonzero `scrollReset` on first composition scrolls to the top
    // once, and not again after recreation.
    var handledScrollReset by rememberSaveable { mutableIntStateOf(0) }
    val today = LocalDate.now()
    // An album bypasses all filtering. Otherwise `starredOnly` replaces the type filter entirely,
    // so with type VIDEO and starredOnly set, starred photos also appear.
    val baseItems = remember(items, starredMedia, album, type, starredOnly) {
        album?.items ?: when {
            starredOnly -> items.filter { it.uri().toString() in starredMedia }
            else -> items.filter { type.matches(it) }
        }
    }
    // Newest year first: items from 2022, 2024 and 2024 give [2024, 2022]. Albums have no year
    // tabs.
    val years = remember(baseItems, album) { if (album == null) baseItems.map { it.time().year }.distinct().sortedDescending() else emptyList() }
    // If the saved year has vanished (for example, all its items were removed), the newest year is
    // used, then the current year if there are no items.
    val activeYear = selectedYear.takeIf { it in years } ?: years.firstOrNull() ?: today.year
    val filtered = remember(baseItems, album, activeYear) { if (album != null) baseItems else baseItems.filter { it.time().year == activeYear } }
    // `groupBy` keeps encounter order, so sections follow the order of the incoming item list.
    val sections = remember(filtered) { filtered.groupBy { it.time().toLocalDate() } }

    fun exitSelectionMode() {
        selectionMode = false
        selectedIds = emptySet()
    }
    // Back presses are intercepted only while selecting.
    BackHandler(selectionMode) { exitSelectionMode() }
    // A lambda, so it reads the selection at click time, and the result stays in grid order.
    val currentSelection = { filtered.filter { it.uri().toString() in selectedIds } }
    // Comparing counts is enough only because selected IDs are pruned to the filtered list
    // whenever it changes.
    val allSelected = filtered.isNotEmpty() && selectedIds.size == filtered.size

    val gridState = rememberLazyGridState()
    val chrome = rememberScrollingChrome(gridState) { gridState.canScrollBackward }
    // Selection and album views attach no nested scroll connection, so the bars never hide there.
    val interactionLocked = selectionMode || album != null
    // 只在滚动方向明显时按阈值收起年份栏，避免轻微抖动导致反复切换。
    val yearScrollThreshold = with(LocalDensity.current) { 18.dp.toPx() }
    // Accumulates consumed scroll only in the direction that would flip the collapsed state, and
    // resets once the direction matches the current state. With 18dp equal to 54px, three drags
    // consuming 20px each reach 20, 40, then 60, and the third one flips. At the top of the list
    // the bar is always expanded.
    val yearScrollConnection = remember(gridState, yearScrollThreshold) {
        object : NestedScrollConnection {
            private var distance = 0f

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (!gridState.canScrollBackward) {
                    yearsCollapsed = false
                    distance = 0f
                } else if (source == NestedScrollSource.UserInput && consumed.y != 0f) {
                    // A negative y means the list is moving toward later items, which hides the
                    // year bar.
                    val hide = consumed.y < 0f
                    if (hide != yearsCollapsed) {
                        distance += abs(consumed.y)
                        if (distance >= yearScrollThreshold) {
                            yearsCollapsed = hide
                            distance = 0f
                        }
                    } else {
                        distance = 0f
                    }
                }
                return Offset.Zero
            }
            /**
             * Clearing after a fling stops leftover distance from carrying into the next gesture.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                distance = 0f
                return Velocity.Zero
            }
        }
    }
    // While `AutoHideYears` is false, the year bar is always visible.
    val yearsVisible = !AutoHideYears || !yearsCollapsed
    val yearsTransition = updateTransition(targetState = yearsVisible, label = "galleryYears")
    val yearsEnter = expandVertically(animationSpec = tween(220), expandFrom = Alignment.Top) +
        fadeIn(animationSpec = tween(160))
    val yearsExit = shrinkVertically(animationSpec = tween(220), shrinkTowards = Alignment.Top) +
        fadeOut(animationSpec = tween(140))
    // Maps each month number to the grid index of its first day header; every section takes its
    // items plus one header slot. For example, Mar 5 with 3 items, Mar 2 with 2 and Feb 28 with 4
    // give March at 0 and February at 7 (after 4, then 7). `putIfAbsent` keeps the earliest slot
    // per month.
    val progressAnchors = remember(sections, album) {
        if (album != null) emptyMap() else buildMap {
            var itemIndex = 0
            sections.forEach { (date, items) ->
                putIfAbsent(date.monthValue, itemIndex)
                itemIndex += items.size + 1
            }
        }
    }
    // One date per grid slot, headers included, so `firstVisibleItemIndex` indexes straight into
    // this list.
    val itemDates = remember(sections) { buildList { sections.forEach { (date, items) -> repeat(items.size + 1) { add(date) } } } }
    // `derivedStateOf` recomposes readers only when the visible date changes, not on every
    // scrolled pixel.
    val currentDate by remember(gridState, itemDates) { derivedStateOf { itemDates.getOrNull(gridState.firstVisibleItemIndex) } }
    val scrollTopAndReveal = {
        yearsCollapsed = false
        chrome.show()
        gridState.requestScrollToItem(0, 0)
    }

    LaunchedEffect(operationRevision) {
        if (handledOperationRevision != operationRevision) {
            exitSelectionMode()
            handledOperationRevision = operationRevision
        }
    }
    // Drops selected IDs that are no longer shown after filtering or the data changes, so counts
    // and actions cover only visible items.
    LaunchedEffect(filtered) {
        if (selectedIds.isNotEmpty()) selectedIds = filtered.map { it.uri().toString() }.filter { it in selectedIds }.toSet()
    }
    LaunchedEffect(scrollReset) {
        if (handledScrollReset != scrollReset) {
            // 内容回到第一项，顶部/底栏恢复显示。
            scrollTopAndReveal()
            handledScrollReset = scrollReset
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (selectionMode) {
            Row(Modifier.fillMaxWidth().heightIn(min = 54.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ exitSelectionMode() }, content = PhotosScreenSingletons.cancelLabel)
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { Text("已选 ${selectedIds.size} 项", fontWeight = FontWeight.SemiBold) }
                // Toggles between every filtered item and nothing.
                TextButton({ selectedIds = if (allSelected) emptySet() else filtered.map { it.uri().toString() }.toSet() }) {
                    Text(if (allSelected) "清空" else "全选")
                }
            }
        } else if (album == null) {
            ScrollingBar(chrome.visible, Alignment.Top) {
                PhotosScreenHeader(typeState, starredOnlyState, scrollTopAndReveal, onBrowse)
            }
            // Picking a year also scrolls to the top, because old scroll indices do not apply to
            // the new year's list.
            if (years.isNotEmpty()) yearsTransition.AnimatedVisibility({ it }, enter = yearsEnter, exit = yearsExit) { YearTabs(years, activeYear) { selectedYear = it; scrollTopAndReveal() } }
        } else {
            Header(album.name, onBack)
            Text(
                text = listOf("${album.items.size} 项", album.path, formatBytes(album.items.sumOf { it.bytes() })).filter { it.isNotBlank() }.joinToString("  ·  "),
                modifier = Modifier.padding(horizontal = PageHorizontalPadding), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Day headers span the full row. Stable keys (the `day:` prefix plus date, and item
            // URIs) let the grid keep its position when the data changes.
            LazyVerticalGrid(GridCells.Fixed(columns), modifier = Modifier.fillMaxSize().then(if (interactionLocked) Modifier else Modifier.nestedScroll(chrome).then(if (AutoHideYears) Modifier.nestedScroll(yearScrollConnection) else Modifier)), state = gridState, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                sections.forEach { (date, items) ->
                    item(key = "day:$date", span = { GridItemSpan(maxLineSpan) }) { DayLabel(dayText(date, today, album != null)) }
                    items(items.size, key = { items[it].uri().toString() }) { index ->
                        PhotoGridItemContent(items, actions, filtered, selectedIdsState, selectionModeState, thumbnail, album, starredMedia, starredOnlyState)(this, index)
                    }
                }
            }
            // Message priority: loading first, then failure, album, starred, and a generic empty
            // message.
            if (filtered.isEmpty()) EmptyState(when { loading -> "正在读取设备媒体…"; failed -> "媒体读取失败，可在设置中重建索引"; album != null -> "合集暂无媒体"; starredOnly -> "暂无星标媒体"; else -> "暂无符合条件的照片或视频" }, Modifier.fillMaxSize())
            if (!selectionMode && album == null && progressAnchors.isNotEmpty()) {
                // The highlighted month comes from the first visible slot, or the first section
                // before any layout; a selection jumps to that month's header index.
                MonthRail(progressAnchors, (currentDate ?: sections.keys.firstOrNull())?.monthValue, Modifier.align(Alignment.CenterEnd)) { monthIndex -> gridState.requestScrollToItem(monthIndex) }
            }
        }

        AnimatedVisibility(selectionMode, enter = slideInVertically(tween(180)) { it }, exit = ExitTransition.None) {
            // The unstar label appears only when every selected item is already starred.
            val allStarred = selectedIds.isNotEmpty() && selectedIds.all { it in starredMedia }
            ActionBar(listOf(
                Action(if (allStarred) AppSymbol.STAR_FILLED else AppSymbol.STAR, if (allStarred) "取消星标" else "星标", onClick = { actions.toggleStar(currentSelection()); if (selectedIds.isNotEmpty()) exitSelectionMode() }),
                Action(AppSymbol.MOVE, "移动", onClick = { actions.move(currentSelection()) }),
                Action(AppSymbol.DELETE, "删除", onClick = { actions.trash(currentSelection()) }),
            ))
        }
        if (!selectionMode && album == null) ScrollingBar(chrome.visible, Alignment.Bottom) { navigation() }
    }
}

/**
 * Type tabs followed by a starred tab, in one horizontally scrollable selectable group.
 */
@Composable
internal fun GalleryTypeTabs(type: MediaType?, starredOnly: Boolean, onType: (MediaType) -> Unit, onStarred: () -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
        galleryTypes.forEach { option -> HeaderTab(option.label, option == type, { onType(option) }) }
        HeaderTab("星标", starredOnly, onStarred)
    }
}

/**
 * One pill per year. The 999dp corner radius makes each pill fully rounded at 28dp height.
 */
@Composable
private fun YearTabs(years: List<Int>, activeYear: Int, onYear: (Int) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 4.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        years.forEach { year ->
            val selected = year == activeYear
            Box(
                Modifier
                    .height(28.dp)
                    .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent, RoundedCornerShape(999.dp))
                    .selectable(selected, role = Role.Tab) { onYear(year) }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(year.toString(), color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
            }
        }
    }
}

@Composable
internal fun DayLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(horizontal = 15.dp, vertical = 11.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Album dates always include the year; otherwise today's date gets a today label plus weekday.
 */
internal fun dayText(date: LocalDate, today: LocalDate, includeYear: Boolean): String = when {
    includeYear -> date.format(albumDayFormat)
    date == today -> "今天  ${date.format(weekday)}"
    else -> date.format(dayFormat)
}

/**
 * A vertical strip of month labels that responds to taps and to dragging along its height.
 */
@Composable
private fun MonthRail(
    anchors: Map<Int, Int>,
    currentMonth: Int?,
    modifier: Modifier = Modifier,
    onMonth: (Int) -> Unit,
) {
    // A list gives indexed lookup; the map from `buildMap` keeps insertion order, so months stay
    // in section order.
    val monthEntries = remember(anchors) { anchors.toList() }
    // Keyed on anchors so a stale drag highlight is cleared when the month set changes.
    var draggingMonth by remember(anchors) { mutableStateOf<Int?>(null) }
    // `pointerInput` restarts only when the entries change, so the latest callback is read through
    // updated state without restarting the gesture.
    val currentOnMonth by rememberUpdatedState(onMonth)
    BoxWithConstraints(
        modifier
            .width(48.dp)
            .pointerInput(monthEntries) {
                fun jump(positionY: Float) {
                    // Splits the rail height into equal bands, one per month. With 4 months,
                    // height 400px and y 250, the index is 2. Drags past the edges clamp to the
                    // first or last month, and `coerceAtLeast` avoids division by zero before
                    // layout.
                    val index = (positionY * monthEntries.size / size.height.coerceAtLeast(1)).toInt().coerceIn(monthEntries.indices)
                    val (month, itemIndex) = monthEntries[index]
                    // A scroll is triggered only when the finger crosses into a different month
                    // band.
                    if (draggingMonth != month) {
                        draggingMonth = month
                        currentOnMonth(itemIndex)
                    }
                }
                detectVerticalDragGestures(
                    onDragStart = { jump(it.y) },
                    onDragEnd = { draggingMonth = null },
                    onDragCancel = { draggingMonth = null },
                    onVerticalDrag = { change, _ -> jump(change.position.y) },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .matchParentSize()
                .padding(horizontal = 12.dp)
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.88f), RoundedCornerShape(12.dp)),
        )
        // Rows are at most 22dp and shrink to fit: 12 months in 200dp give about 16.7dp each.
        val itemHeight = minOf(22.dp, maxHeight / monthEntries.size)
        Column(Modifier.fillMaxWidth()) {
            monthEntries.forEach { (month, index) ->
                val selected = (draggingMonth ?: currentMonth) == month
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(itemHeight)
                        .semantics { contentDescription = "${month}月" }
                        .clickable(role = Role.Button) { currentOnMonth(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = String.format(Locale.ROOT, "%02d", month),
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = if (selected) 10.5.sp else 9.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
