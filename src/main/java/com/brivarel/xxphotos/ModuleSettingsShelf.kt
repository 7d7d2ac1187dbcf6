/*
 * Shows a page with a settings shelf that slides in from the right edge over a dimmed scrim. The
 * caller's `open` flag drives an anchored-drag state between a zero-offset open anchor and a
 * closed anchor one shelf width off-screen. A drag that settles closed while `open` is still true
 * is reported through `onClose`, so the caller remains the owner of the flag. `covered` hides the
 * whole thing from accessibility and disables back handling and dragging.
 */
package com.brivarel.xxphotos

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlin.math.roundToInt

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ModuleSettingsShelf(
    open: Boolean,
    covered: Boolean,
    title: String,
    onClose: () -> Unit,
    panel: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .then(
                if (covered) {
                    Modifier.clearAndSetSemantics { invisibleToUser() }
                } else {
                    Modifier
                },
            ),
    ) {
        // The shelf leaves a 52dp strip of the page visible and is capped at 440dp. For example,
        // maxWidth 400dp gives 348dp and 600dp gives 440dp; 30dp drops to the 1dp floor and stays
        // there, since the cap is 30dp.
        val shelfWidth = (maxWidth - 52.dp)
            .coerceIn(1.dp, 440.dp)
            .coerceAtMost(maxWidth)
        val density = LocalDensity.current
        // The 1px floor keeps the closed anchor above the open anchor and keeps the division in
        // `progress()` non-zero.
        val closedOffset = with(density) { shelfWidth.toPx() }.coerceAtLeast(1f)
        val fullPx = with(density) { 360.dp.toPx() }
        val decaySpec = rememberSplineBasedDecay<Float>()
        // Past a third of the gap between anchors, a release snaps to the far anchor. A fling
        // faster than 360dp per second in pixels also switches anchors.
        val state = remember(density, decaySpec) {
            AnchoredDraggableState(
                initialValue = if (open) ShelfPosition.OPEN else ShelfPosition.CLOSED,
                positionalThreshold = { distance -> distance * 0.33f },
                velocityThreshold = { fullPx },
                snapAnimationSpec = tween(
                    durationMillis = 240,
                    easing = FastOutSlowInEasing,
                ),
                decayAnimationSpec = decaySpec,
            )
        }
        val anchors = remember(closedOffset) {
            DraggableAnchors {
                ShelfPosition.OPEN at 0f
                ShelfPosition.CLOSED at closedOffset
            }
        }
        SideEffect {
            // Passing the current target keeps the shelf bound to the same anchor when the width
            // changes, such as on rotation.
            state.updateAnchors(anchors, state.targetValue)
        }
        // Reruns whenever `open` changes; on first launch the state already sits at this anchor.
        LaunchedEffect(state, open) {
            state.animateTo(if (open) ShelfPosition.OPEN else ShelfPosition.CLOSED)
        }
        val currentOnClose by rememberUpdatedState(onClose)
        val isOpen by rememberUpdatedState(open)
        // A drag that settles the shelf closed while it is still meant to be open reports a close.
        LaunchedEffect(state) {
            // `drop(1)` skips the value present at collection start, so only later settles can
            // report a close.
            snapshotFlow { state.settledValue }
                .drop(1)
                .collect { settledValue ->
                    if (settledValue == ShelfPosition.CLOSED && isOpen) {
                        currentOnClose()
                    }
                }
        }
        val shelfVisible by remember(state, closedOffset) {
            // The half-pixel tolerance counts the shelf as hidden once it is within rounding
            // distance of the closed anchor.
            derivedStateOf { state.offset < closedOffset - 0.5f }
        }
        // Keeps the scrim and shelf composed during the closing animation until the closed anchor
        // is reached.
        val shelfShown = open || shelfVisible

        // Falls back to the target anchor while the state has no offset yet.
        fun offset(): Float = state.offset
            .takeIf { value -> !value.isNaN() }
            ?: if (open) 0f else closedOffset

        // The offset maps to 0 when closed and 1 when open. For example, an offset of 450 out of a
        // 900px closed offset gives 0.5, and the scrim alpha becomes 0.16.
        fun progress(): Float = (1f - offset() / closedOffset).coerceIn(0f, 1f)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (shelfShown) {
                        // While the shelf is shown, the page underneath is removed from the
                        // accessibility tree.
                        Modifier.clearAndSetSemantics { invisibleToUser() }
                    } else {
                        Modifier
                    },
                ),
        ) {
            content()
        }
        if (shelfShown) {
            // Disabled during the closing animation and while covered, so back then reaches other
            // handlers.
            BackHandler(enabled = open && !covered) {
                currentOnClose()
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        drawRect(Color.Black.copy(alpha = progress() * 0.32f))
                    }
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        onClickLabel = "关闭模块设置",
                        role = null,
                    ) {
                        // The scrim still swallows taps while closing, but only requests a close
                        // while open.
                        if (open) {
                            onClose()
                        }
                    },
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(shelfWidth)
                    .fillMaxHeight()
                    .offset {
                        // Reading the offset inside the placement lambda moves the shelf each
                        // frame without recomposing.
                        IntOffset(
                            x = offset().roundToInt(),
                            y = 0,
                        )
                    }
                    .semantics { paneTitle = title }
                    .anchoredDraggable(
                        state = state,
                        orientation = Orientation.Horizontal,
                        enabled = open && !covered,
                        startDragImmediately = false,
                    ),
                color = MaterialTheme.colorScheme.background,
                shadowElevation = 12.dp,
            ) {
                panel()
            }
        }
    }
}
