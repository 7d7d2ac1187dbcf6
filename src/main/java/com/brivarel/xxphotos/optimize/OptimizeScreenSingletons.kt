/*
 * Holds small composable slot contents for the optimize screen as top-level lambdas, each created
 * once and shared by every caller, so every use receives the same instance.
 */
package com.brivarel.xxphotos.optimize

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.SymbolIcon

/**
 * The RowScope receiver means this can only be invoked from row-scoped content.
 */
internal val clearKeptLabel: @Composable RowScope.() -> Unit = { Text("清除手动保留记录") }

internal val moreIcon: @Composable () -> Unit = { SymbolIcon(AppSymbol.MORE_HORIZ, "更多") }

/**
 * The LazyItemScope receiver restricts this to use inside lazy list items.
 */
internal val findingsDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

internal val keepLabel: @Composable RowScope.() -> Unit = { Text("保留") }
