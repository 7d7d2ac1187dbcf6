/*
 * Draws the collections header as a horizontally scrolling row of album tabs plus a settings menu
 * button, followed by a thin divider. Tapping a tab writes its key into the shared active state,
 * but the highlighted tab is judged by the activeKey snapshot passed in. While selecting is true,
 * both the tabs and the menu button are disabled, so selection mode blocks tab switching and
 * opening settings.
 */
package com.brivarel.xxphotos.collections

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.HeaderMenuButton
import com.brivarel.xxphotos.design.HeaderTab

internal class CollectionsHeaderContent(
    private val tabScroll: LazyListState,
    private val tabs: List<AlbumTab>,
    private val activeKey: String,
    private val active: MutableState<String>,
    private val selecting: MutableState<Boolean>,
    private val openModuleSettings: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Header(
            tabs = {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    state = tabScroll,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tab keys double as item keys, so they must be unique within tabs, because
                    // LazyRow rejects duplicate keys.
                    items(tabs.size, key = { tabs[it].key }) { index ->
                        val tab = tabs[index]
                        // The click lambda is remembered per active state and tab, so
                        // recomposition reuses it.
                        HeaderTab(
                            label = tab.name,
                            selected = tab.key == activeKey,
                            onClick = remember(active, tab) { { active.value = tab.key } },
                            enabled = !selecting.value
                        )
                    }
                }
            },
            menu = {
                HeaderMenuButton("合集设置", openModuleSettings, !selecting.value)
            }
        )
        HorizontalDivider(thickness = 0.5.dp)
    }
}
