package com.brivarel.xxphotos.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun rememberScrollingChrome(key: Any, canScrollBackward: () -> Boolean): ScrollingChrome {
    // A density change alters this pixel value and so builds a new chrome.
    val hideDistance = with(LocalDensity.current) { 22.dp.toPx() }
    // canScrollBackward is captured at creation; a later lambda is used only once key or density
    // changes.
    val chrome = remember(key, hideDistance) {
        ScrollingChrome(hideDistance, canScrollBackward)
    }
    // snapshotFlow skips repeated values, so show runs once per change to false, including a false
    // first value.
    LaunchedEffect(chrome) {
        // Show the chrome again whenever the content can no longer scroll backward.
        snapshotFlow { canScrollBackward() }
            .collect { scrolls -> if (!scrolls) chrome.show() }
    }
    return chrome
}

// Expands and collapses the bar's layout height toward the given edge.
@Composable
fun ColumnScope.ScrollingBar(
    visible: Boolean,
    edge: Alignment.Vertical,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(tween(180), expandFrom = edge),
        exit = shrinkVertically(tween(180), shrinkTowards = edge),
    ) {
        Column { content() }
    }
}
