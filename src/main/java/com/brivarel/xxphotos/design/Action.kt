package com.brivarel.xxphotos.design

/**
 * A menu entry: its [symbol], [label], whether it is [enabled], and what it runs
 * when chosen ([onClick]).
 */
data class Action(
    val symbol: AppSymbol,
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
