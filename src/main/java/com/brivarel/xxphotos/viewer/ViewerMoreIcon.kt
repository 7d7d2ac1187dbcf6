/*
 * Renders the horizontal more-symbol icon with a localized content description for accessibility.
 */
package com.brivarel.xxphotos.viewer

import androidx.compose.runtime.Composable

import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.SymbolIcon

@Composable
internal fun ViewerMoreIcon() {
    SymbolIcon(AppSymbol.MORE_HORIZ, contentDescription = "更多")
}
