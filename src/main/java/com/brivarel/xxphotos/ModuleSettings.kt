/*
 * Builds a full-screen settings panel whose contents depend on the ModuleScope passed in. For
 * PHOTOS it shows a grid column picker and links that hand an OptimizeTool or the trash request
 * back to the caller. For COLLECTIONS it shows a single-choice album sort list and an empty-album
 * switch. Values arrive as parameters and every change leaves through the set and open callbacks;
 * the only state kept here is the dropdown's open flag in ColumnsMenu. Private helpers give all
 * grouped rows one layout: at least 48dp tall with 15dp horizontal padding.
 */
package com.brivarel.xxphotos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivarel.xxphotos.collections.AlbumSort
import com.brivarel.xxphotos.collections.AlbumSortField
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.SymbolIcon
import com.brivarel.xxphotos.design.InsetPanel
import com.brivarel.xxphotos.optimize.OptimizeTool

@Composable
internal fun ModuleSettingsPanel(
    scope: ModuleScope,
    scrollState: ScrollState,
    columns: Int,
    setColumns: (Int) -> Unit,
    sort: AlbumSort,
    setSort: (AlbumSort) -> Unit,
    showEmptyAlbums: Boolean,
    setShowEmptyAlbums: (Boolean) -> Unit,
    openTool: (OptimizeTool) -> Unit,
    openTrash: () -> Unit,
    close: () -> Unit
) {
    // The background is applied before windowInsetsPadding, so the colour fills behind the system
    // bars while the header and content stay inside the safe drawing area.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Header(scope.title) { IconButton(onClick = close) { Icon(Icons.Outlined.Close, "关闭") } }
        HorizontalDivider(thickness = 0.5.dp)
        // weight(1f) gives the scrolling column whatever height is left below the header and
        // divider. The caller owns scrollState, so the scroll position lives outside this
        // composable.
        Column(Modifier.weight(1f).verticalScroll(scrollState).padding(horizontal = 14.dp)) {
            when (scope) {
                ModuleScope.PHOTOS -> {
                    PanelGroup("显示") { PanelRow("网格列数") { ColumnsMenu(columns, setColumns) } }
                    PanelGroup("工具") {
                        PanelLink(OptimizeTool.DUPLICATE.label, "查找内容完全相同的图片") { openTool(OptimizeTool.DUPLICATE) }
                        HorizontalDivider()
                        PanelLink(OptimizeTool.LARGE.label, OptimizeTool.LARGE.description) { openTool(OptimizeTool.LARGE) }
                        HorizontalDivider()
                        PanelLink("回收站", "查看和恢复系统回收站中的媒体", openTrash)
                    }
                }

                ModuleScope.COLLECTIONS -> {
                    PanelGroup("排序方式") {
                        Column(Modifier.selectableGroup()) {
                            // Rows follow the declaration order of AlbumSortField.entries. The
                            // divider goes only between rows, never above the first one.
                            AlbumSortField.entries.forEachIndexed { index, field ->
                                if (index > 0) HorizontalDivider()
                                val selected = field == sort.field
                                // A direction is passed only for the selected field, and never
                                // when that field is DEFAULT. For example, if sort is field X
                                // ascending, X shows ↑ and the other rows show nothing. If DEFAULT
                                // is selected, it gets the check mark instead of an arrow. What a
                                // click on the already selected field does is decided by
                                // sort.select.
                                PanelChoice(
                                    label = field.label,
                                    selected = selected,
                                    ascending = sort.ascending.takeIf { selected && field != AlbumSortField.DEFAULT },
                                    onClick = { setSort(sort.select(field)) }
                                )
                            }
                        }
                    }
                    PanelGroup("显示") {
                        // The whole row is the toggleable target and is announced as a switch. The
                        // Switch has onCheckedChange = null, so it only draws the state and does
                        // not take touches of its own.
                        PanelRow(
                            "显示空合集",
                            modifier = Modifier.toggleable(value = showEmptyAlbums, role = Role.Switch, onValueChange = setShowEmptyAlbums)
                        ) { Switch(checked = showEmptyAlbums, onCheckedChange = null) }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

@Composable
internal fun ColumnsMenu(columns: Int, setColumns: (Int) -> Unit) {
    // The open flag is remembered locally, so the menu state is not hoisted like the column count.
    var expanded by remember { mutableStateOf(false) }
    // The right chevron, rotated 90 degrees clockwise, points down as a dropdown cue.
    Box { TextButton(onClick = { expanded = true }) { Text("$columns 列"); Box(Modifier.rotate(90f)) { SymbolIcon(AppSymbol.CHEVRON_RIGHT, null, size = 16.dp) } }
        // Only 3, 4 and 5 are offered. A columns value outside that range still appears in the
        // button text, but no item gets the check. The menu is closed before setColumns runs.
        DropdownMenu(expanded, { expanded = false }) { for (count in 3..5) DropdownMenuItem(text = { Text("$count 列") }, onClick = { expanded = false; setColumns(count) }, trailingIcon = { if (count == columns) SymbolIcon(AppSymbol.CHECK, null) }) }
    }
}

/**
 * Emits a heading, the panel and a 14dp gap as three siblings with no wrapper, so they stack only
 * when called inside a Column, as the scrolling column above does.
 */
@Composable
private fun PanelGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(
        title,
        Modifier.padding(start = 2.dp, top = 10.dp, bottom = 8.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    InsetPanel(Modifier, 13, content = content)
    Spacer(Modifier.height(14.dp))
}

/**
 * An empty subtitle means no second line is drawn. The default content is empty, giving a
 * title-only row.
 */
@Composable
private fun PanelRow(
    title: String,
    subtitle: String = "",
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit = {}
) {
    // The caller's modifier comes before the padding, so a toggleable passed in covers the padded
    // area as well.
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 15.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            if (subtitle.isNotEmpty()) Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        content()
    }
}

/**
 * Same layout as PanelRow, but the click handler is built in, the description line is always
 * shown, and a chevron trails the row.
 */
@Composable
private fun PanelLink(title: String, description: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            Text(description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        SymbolIcon(AppSymbol.CHEVRON_RIGHT, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 16.dp)
    }
}

/**
 * ascending == null means no direction is known. The trailing slot then falls back to a check mark
 * when selected, and to nothing otherwise.
 */
@Composable
private fun PanelChoice(label: String, selected: Boolean, ascending: Boolean?, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .semantics {
                // The state description is set only when a direction exists, so screen readers
                // hear "正序" or "逆序" instead of the arrow glyph.
                ascending?.let { stateDescription = if (it) "正序" else "逆序" }
            }
            .padding(horizontal = 15.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Text returns Unit, so the let yields non-null whenever ascending is set; the elvis
        // branch runs only for a null direction. The else Unit completes the if as an expression.
        ascending?.let { Text(if (it) "↑" else "↓", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, modifier = Modifier.clearAndSetSemantics { }) }
            ?: if (selected) SymbolIcon(AppSymbol.CHECK, "当前选中", tint = MaterialTheme.colorScheme.primary, size = 18.dp) else Unit
    }
}
