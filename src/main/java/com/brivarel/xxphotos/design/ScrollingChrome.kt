/*
 * Hides and shows scroll-linked bars as the user drags content. ScrollingChrome acts as a
 * nested-scroll connection: after each user scroll it adds up the consumed distance and flips its
 * observable visible flag once that total reaches a threshold. rememberScrollingChrome creates it
 * with a 22 dp threshold and forces it visible whenever the content is back at its start.
 * ScrollingBar then animates a bar's height from that flag.
 */
package com.brivarel.xxphotos.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

/**
 * threshold is in pixels. canScrollBackward is read on every scroll and fling, and is false only
 * at the start of the content.
 */
class ScrollingChrome(
    private val threshold: Float,
    private val canScrollBackward: () -> Boolean,
) : NestedScrollConnection {
    var visible by mutableStateOf(true)
        private set
    /**
     * Distance scrolled toward the opposite state since the last flip; it is never negative.
     */
    private var distance = 0f

    fun show() { visible = true; distance = 0f }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only user drags count, so flings and programmatic scrolls never change visibility. The
        // method never consumes anything.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // At the start of the content the chrome is always shown and no hide distance
        // is accumulated; elsewhere consumed deltas toggle visibility past the threshold.
        if (!canScrollBackward()) show() else {
            // While visible, negative consumed.y adds distance, and while hidden, positive
            // consumed.y does, so reversing direction drains the total back toward 0. Example:
            // with a 66 px threshold and the bar visible, y deltas of -30 and then -40 give 30 and
            // then 70. That hides the bar and resets the total to 0.
            distance = (distance + if (visible) -consumed.y else consumed.y).coerceAtLeast(0f)
            if (distance >= threshold) {
                visible = !visible
                distance = 0f
            }
        }
        return Offset.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // A fling discards any partial distance, so the next drag starts counting from 0.
        distance = 0f
        if (!canScrollBackward()) show()
        return Velocity.Zero
    }
}

@Composable
fun rememberScrollingChrome(key: Any, canScrollBackward: () -> Boolean): ScrollingChrome {
    // At density 3, the 22 dp threshold becomes 66 px.
    val hideDistance = with(LocalDensity.current) { 22.dp.toPx() }
    // A key or density change creates a fresh, visible instance. It keeps the canScrollBackward
    // lambda from that first composition.
    val chrome = remember(key, hideDistance) {
        ScrollingChrome(hideDistance, canScrollBackward)
    }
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
    // Height animates over 180 ms, and edge sets which side stays anchored as the bar collapses
    // and expands.
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(tween(180), expandFrom = edge),
        exit = shrinkVertically(tween(180), shrinkTowards = edge),
    ) {
        Column { content() }
    }
}
