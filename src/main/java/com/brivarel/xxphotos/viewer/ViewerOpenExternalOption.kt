/*
 * Adds a sheet entry that closes the viewer menu and passes the shown gallery item to the actions'
 * external open.
 */
package com.brivarel.xxphotos.viewer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.SheetOption
import com.brivarel.xxphotos.media.Gallery

@Composable
internal fun ColumnScope.ViewerOpenExternalOption(
    showMenu: MutableState<Boolean>,
    actions: ViewerActions,
    current: Gallery.Item,
) {
    SheetOption("用其他应用打开", AppSymbol.SHARE, {
        // The menu is cleared first, before the external open call.
        showMenu.value = false
        actions.openExternal(current)
    })
}
