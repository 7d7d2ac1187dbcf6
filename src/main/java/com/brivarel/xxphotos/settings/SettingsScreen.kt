/*
 * Renders the settings screen as a fixed header, a scrollable column of grouped rows (about,
 * display, media and storage) and a caller-supplied navigation slot pinned underneath. Values flow
 * in as parameters and every change flows back out through callbacks such as setDark, setPalette,
 * refresh and onReselect, so the screen keeps no copy of the theme or source data. Its own state
 * is small: a saveable flag that gates a confirmation dialog before refresh runs, and a remembered
 * flag for the palette dropdown.
 */
package com.brivarel.xxphotos.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivarel.xxphotos.design.AppPalette
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.InsetPanel
import com.brivarel.xxphotos.design.SymbolIcon

import java.text.NumberFormat

@Composable
fun SettingsScreen(
    sources: List<MediaSourceStat>,
    dark: Boolean,
    palette: AppPalette,
    setDark: (Boolean) -> Unit,
    setPalette: (AppPalette) -> Unit,
    refresh: () -> Unit,
    onReselect: (() -> Unit)?,
    version: String,
    brandLogo: Painter,
    openAbout: () -> Unit,
    navigation: @Composable () -> Unit
) {
    // Saved with rememberSaveable so an open confirmation dialog survives configuration changes;
    // refresh is only reached through this dialog.
    var confirmReindex by rememberSaveable { mutableStateOf(false) }
    // Integer formatter for the default locale, so a count like 12345 is shown with that locale's
    // digit grouping.
    val numberFormat = NumberFormat.getIntegerInstance()

    Column(Modifier.fillMaxSize()) {
        Header({ Text("设置") })
        HorizontalDivider(thickness = 0.5.dp)
        // weight(1f) gives the scrolling area only the height left after the header, which keeps
        // navigation() visible at the bottom instead of being pushed off by long content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
        ) {
            SettingsGroup("关于") {
                AppIdentity(brandLogo, version, openAbout)
            }
            SettingsGroup("显示") {
                Setting("深色模式") { ThemeSwitch(dark, setDark) }
                HorizontalDivider()
                PaletteSetting(palette, dark, setPalette)
            }
            SettingsGroup(
                "媒体与存储",
                action = {
                    TextButton(onClick = { confirmReindex = true }) { Text("重新整理") }
                }
            ) {
                // A divider follows each source row except the last, unless the reselect row comes
                // after it; with two sources and no onReselect only the first gets a divider, with
                // onReselect both do.
                sources.forEachIndexed { index, stat ->
                    Setting(stat.label, trailing = { Text(numberFormat.format(stat.count), color = MaterialTheme.colorScheme.primary) })
                    if (index < sources.lastIndex || onReselect != null) HorizontalDivider()
                }
                // A non-null onReselect is the only signal for showing the partial-access row;
                // passing null hides it and drops the trailing divider above.
                if (onReselect != null) {
                    Setting("照片与视频访问", "当前使用部分授权", trailing = {
                        TextButton(onClick = onReselect) { Text("调整", maxLines = 1, softWrap = false) }
                    })
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        navigation()
    }

    // Composed as a sibling of the layout so it overlays the whole screen; every exit path clears
    // the flag, and confirm clears it before calling refresh.
    if (confirmReindex) {
        AlertDialog(
            onDismissRequest = { confirmReindex = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReindex = false
                    refresh()
                }) { Text("开始") }
            },
            dismissButton = { TextButton(onClick = { confirmReindex = false }) { Text("取消") } },
            title = { Text("重新整理媒体库？") },
            text = { Text("将重新读取照片、视频和访问状态，不会删除或修改任何媒体文件。") }
        )
    }
}

/**
 * Lays out a bold caption with an optional action pushed to the far end by SpaceBetween, then
 * places the content inside an InsetPanel, followed by a 14dp gap before the next group.
 */
@Composable
private fun SettingsGroup(
    title: String,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 10.dp, bottom = 8.dp)
        )
        action?.invoke()
    }
    InsetPanel(Modifier, 13, content = content)
    Spacer(Modifier.height(14.dp))
}

/**
 * One settings row with a 48dp minimum height; the text column takes all spare width via weight,
 * so trailing content keeps its natural size at the end, and an empty subtitle is simply not
 * drawn.
 */
@Composable
private fun Setting(
    title: String,
    subtitle: String = "",
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 15.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            if (subtitle.isNotEmpty()) Detail(subtitle)
        }
        trailing()
    }
}

/**
 * The whole row is one clickable button that calls openAbout; a blank version falls back to a
 * fixed tagline, and the logo and chevron carry null descriptions because the row's click label
 * covers them.
 */
@Composable
private fun AppIdentity(brandLogo: Painter, version: String, openAbout: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClickLabel = "打开关于", onClick = openAbout)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(brandLogo, null, Modifier.size(44.dp))
        Column(Modifier.weight(1f)) {
            Text("X相册", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Detail(if (version.isBlank()) "本地相册整理" else "版本 $version")
        }
        SymbolIcon(AppSymbol.CHEVRON_RIGHT, null, MaterialTheme.colorScheme.onSurfaceVariant, 18.dp)
    }
}

/**
 * Shows the current palette as a button that opens a dropdown of every palette; expanded uses
 * plain remember, so the menu closes after recreation. Picking an entry closes the menu first and
 * then reports the choice, and swatches take dark so they match the active mode.
 */
@Composable
private fun PaletteSetting(selected: AppPalette, dark: Boolean, onSelect: (AppPalette) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Setting("主题配色") {
        Box {
            TextButton({ expanded = true }) {
                PaletteSwatch(selected, dark)
                Spacer(Modifier.width(6.dp))
                Text(selected.label)
                Spacer(Modifier.width(2.dp))
                SymbolIcon(AppSymbol.CHEVRON_RIGHT, null, MaterialTheme.colorScheme.onSurfaceVariant, 14.dp)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Entries appear in declaration order, and the current one is marked only by bold
                // text.
                AppPalette.entries.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                PaletteSwatch(option, dark)
                                Spacer(Modifier.width(8.dp))
                                Text(option.label, fontWeight = if (option == selected) FontWeight.Bold else FontWeight.Normal)
                            }
                        },
                        onClick = {
                            expanded = false
                            onSelect(option)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A small filled circle in the palette's accent for the given mode.
 */
@Composable
private fun PaletteSwatch(palette: AppPalette, dark: Boolean) {
    Box(Modifier.size(11.dp).background(palette.accent(dark), CircleShape))
}

/**
 * A custom switch whose thumb slides between x offsets of 2dp and 20dp; with a 44dp track and a
 * 22dp thumb that leaves 2dp on each side (20 + 22 = 42), and vertically 2 + 22 + 2 = 26 matches
 * the track height.
 */
@Composable
private fun ThemeSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val thumbX by animateDpAsState(if (checked) 20.dp else 2.dp, label = "thumb")
    val trackColor by animateColorAsState(
        if (checked) Color(0xFF30D158) else MaterialTheme.colorScheme.surfaceContainerHighest,
        label = "track"
    )
    // The 48dp outer box is the touch target and carries the Switch role and label; toggleable
    // passes the inverted value to onCheckedChange, and the visuals follow only once the caller
    // feeds back a new checked.
    Box(
        Modifier
            .size(48.dp)
            .semantics { contentDescription = "深色模式" }
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.size(width = 44.dp, height = 26.dp).background(trackColor, RoundedCornerShape(14.dp))) {
            Box(
                Modifier
                    .offset(x = thumbX, y = 2.dp)
                    .size(22.dp)
                    .shadow(1.dp, CircleShape)
                    .background(Color.White, CircleShape)
            )
        }
    }
}

/**
 * Secondary caption style shared by subtitles and the version line.
 */
@Composable
private fun Detail(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
