/*
 * Fills a button's row with a play symbol, a 6 dp gap and the 播放 label; as a RowScope extension it
 * goes inside a row slot such as a button's content.
 */
package com.brivarel.xxphotos.viewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.SymbolIcon

@Composable
internal fun RowScope.ViewerPlayLabel() {
    // Tinted with LocalContentColor so the symbol matches the text colour the enclosing button
    // sets.
    SymbolIcon(AppSymbol.PLAY_ARROW, tint = LocalContentColor.current, size = 18.dp)
    Spacer(Modifier.width(6.dp))
    Text("播放")
}
