package com.brivarel.xxphotos.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import com.brivarel.xxphotos.design.BitmapPreview

/**
 * Shows the preview fitted to the page; pinch or double tap zooms (1× to 5×), a zoomed photo pans
 * within its edges, and a single tap runs onClick. The zoom is dropped once the page is no longer
 * current.
 */
@Composable
internal fun ZoomablePhoto(key: String, contentDescription: String, isCurrent: Boolean, preview: suspend () -> Bitmap?, onClick: () -> Unit) {
  var scale by remember(key) { mutableFloatStateOf(1f) }
  var offset by remember(key) { mutableStateOf(Offset.Zero) }
  val currentOnClick by rememberUpdatedState(onClick)
  LaunchedEffect(isCurrent) { if (!isCurrent) { scale = 1f; offset = Offset.Zero } }
  BitmapPreview(
    key,
    contentDescription,
    Modifier.fillMaxSize()
      .pointerInput(key) {
        detectTapGestures(
          onDoubleTap = { if (scale > 1f) { scale = 1f; offset = Offset.Zero } else scale = 2.5f },
          onTap = { currentOnClick() },
        )
      }
      .pointerInput(key) {
        // Not detectTransformGestures: it would also take one-finger drags at 1×, so the pager
        // could no longer swipe. Those drags are left alone here.
        awaitEachGesture {
          awaitFirstDown(requireUnconsumed = false)
          do {
            val event = awaitPointerEvent()
            if (scale > 1f || event.changes.count { it.pressed } > 1) {
              scale = (scale * event.calculateZoom()).coerceIn(1f, 5f)
              // The photo may move at most by the part that the zoom pushed past each edge.
              val maxX = size.width * (scale - 1f) / 2f
              val maxY = size.height * (scale - 1f) / 2f
              val moved = offset + event.calculatePan()
              offset = Offset(moved.x.coerceIn(-maxX, maxX), moved.y.coerceIn(-maxY, maxY))
              event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
          } while (event.changes.any { it.pressed })
        }
      }
      .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y },
    ContentScale.Fit,
    Color.Black,
    preview,
  )
}
