/*
 * Detects taps in the viewer but reacts to none, since onTap is empty.
 */
package com.brivarel.xxphotos.viewer

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectViewerTaps() {
    detectTapGestures(onTap = {})
}
