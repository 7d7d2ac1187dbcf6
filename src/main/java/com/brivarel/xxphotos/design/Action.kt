package com.brivarel.xxphotos.design

/**
 * A menu entry: its [icon], [label], whether it is [enabled], and what it runs
 * when chosen ([invoke]).
 */
data class Action(
    val icon: AppSymbol,
    val label: String,
    val enabled: Boolean = true,
    val invoke: () -> Unit,
)
