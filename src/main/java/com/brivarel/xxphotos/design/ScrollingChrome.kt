package com.brivarel.xxphotos.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class ScrollingChrome(
    private val threshold: Float,
    private val canScrollBackward: () -> Boolean,
) : NestedScrollConnection {
    var visible by mutableStateOf(true)
        private set
    private var distance = 0f

    fun show() { visible = true; distance = 0f }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Flings and programmatic scrolls never toggle visibility here; nothing is consumed.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // At the start of the content the chrome is always shown and no hide distance
        // is accumulated; elsewhere consumed deltas toggle visibility past the threshold.
        if (!canScrollBackward()) show() else {
            // Only movement toward flipping the state counts; reversing subtracts, floored at 0.
            // With threshold 50 while visible, consumed.y of -30 then -25 reaches 55 and hides.
            distance = (distance + if (visible) -consumed.y else consumed.y).coerceAtLeast(0f)
            if (distance >= threshold) {
                visible = !visible
                distance = 0f
            }
        }
        return Offset.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Each fling ends a gesture, so partial distance never carries into the next drag.
        distance = 0f
        if (!canScrollBackward()) show()
        return Velocity.Zero
    }
}
