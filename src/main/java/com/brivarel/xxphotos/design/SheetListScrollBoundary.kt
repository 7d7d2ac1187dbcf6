package com.brivarel.xxphotos.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

// Consumes the vertical scroll and fling left over by the list so it does not reach the
// parents; any horizontal remainder is still passed on.
internal object SheetListScrollBoundary : NestedScrollConnection {
    /**
     * For available (5, -12) this returns (0, -12), so parents receive only the 5 horizontal
     * pixels.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset = Offset(0f, available.y)

    override suspend fun onPostFling(consumed: Velocity, available: Velocity) =
        Velocity(0f, available.y)
}
