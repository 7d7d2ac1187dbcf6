/*
 * Shows gallery items in a full-screen, black-backed horizontal pager, with overlay bars that a
 * tap toggles, a bottom action row and a bottom sheet of extra options. The pager reports each
 * settled page through onPageChanged. The bars, actions and sheet follow pager.currentPage
 * instead, which can change mid-swipe before the page settles. Each page is drawn by ViewerMedia:
 * photos go to a zoomable view, and videos show a still preview until a play button mounts a
 * native player. MediaInfoScreen lists one item's metadata as label/value rows.
 */
package com.brivarel.xxphotos.viewer

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivarel.xxphotos.design.Action
import com.brivarel.xxphotos.design.ActionBar
import com.brivarel.xxphotos.design.AppSymbol
import com.brivarel.xxphotos.design.BitmapPreview
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.InsetPanel
import com.brivarel.xxphotos.design.XPhotosSheet
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.formatBytes
import java.time.format.DateTimeFormatter

/**
 * Minute-precision, 24-hour pattern, used only for the capture time in MediaInfoScreen.
 */
internal val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@Composable
fun ViewerScreen(
  items: List<Gallery.Item>,
  initialPage: Int,
  starredMedia: Set<String>,
  preview: suspend (Gallery.Item) -> Bitmap?,
  onPageChanged: (Gallery.Item) -> Unit,
  actions: ViewerActions,
) {
  // pageCount is a lambda, so it rereads items.size and follows list changes, while initialPage is
  // used only when the state is first created.
  val pager = rememberPagerState(initialPage, pageCount = { items.size })
  // These wrappers let the collector below see the newest list and callback without restarting the
  // effect, which is keyed only on pager.
  val currentItems by rememberUpdatedState(items)
  val pageChanged by rememberUpdatedState(onPageChanged)
  // snapshotFlow emits only when settledPage changes, so the callback fires once per settle and
  // not on every scroll frame; getOrNull skips a page index left past the end of a shrunk list.
  LaunchedEffect(pager) {
    snapshotFlow { pager.settledPage }
      .collect { page -> currentItems.getOrNull(page)?.let(pageChanged) }
  }
  // Saveable, so the bars' visibility survives recreation; the bars start hidden.
  var showBars by rememberSaveable { mutableStateOf(false) }
  // The state object itself is kept so that ViewerTopBar and ViewerOpenExternalOption share the
  // same flag that opens the sheet below.
  val showMenuState = rememberSaveable { mutableStateOf(false) }
  var showMenu by showMenuState
  // With an empty list or an out-of-range page, the function returns before drawing anything, not
  // even the black background.
  val current = items.getOrNull(pager.currentPage) ?: return
  Box(Modifier.fillMaxSize().background(Color.Black)) {
    // One page on each side is composed ahead of time, and a drag past a quarter page is enough to
    // snap to the next one; keying by URI keeps each page's state tied to its item when the list
    // changes.
    HorizontalPager(
      state = pager,
      modifier = Modifier.fillMaxSize(),
      beyondViewportPageCount = 1,
      flingBehavior = PagerDefaults.flingBehavior(state = pager, snapPositionalThreshold = .25f),
      key = { index -> items[index].uri().toString() },
    ) { page ->
      val item = items[page]
      // Passing isCurrent lets a page reset its per-page state when it stops being the current
      // one.
      ViewerMedia(item, page == pager.currentPage, { preview(item) }, { showBars = !showBars })
    }
    AnimatedVisibility(
      showBars,
      Modifier.align(Alignment.TopCenter),
      enter = fadeIn(),
      exit = fadeOut(),
    ) { with(ViewerTopBar(actions, showMenuState, current)) { invoke() } }
    AnimatedVisibility(
      showBars,
      Modifier.align(Alignment.BottomCenter),
      enter = fadeIn(),
      exit = fadeOut(),
    ) {
      // The gradient darkens toward the bottom behind the text and buttons, and the inset padding
      // keeps them clear of the system bars.
      Column(
        Modifier.fillMaxWidth()
          .background(
            Brush.verticalGradient(
              listOf(
                Color.Black.copy(alpha = .18f),
                Color.Black.copy(alpha = .78f),
              )
            )
          )
          .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
          .pointerInput(Unit) { detectViewerTaps() }
      ) {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
          Text(
            "${formatBytes(current.bytes())}  ·  ${current.width()}×${current.height()}  ·  ${Gallery.SOURCES[current.source()]}",
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Starred status is looked up by the URI string, the same key the pager uses.
        val starred = starredMedia.contains(current.uri().toString())
        ActionBar(
          listOf(
            Action(AppSymbol.SHARE, "分享", onClick = { actions.share(current) }),
            Action(
              if (starred) AppSymbol.STAR_FILLED else AppSymbol.STAR,
              if (starred) "已星标" else "星标",
              onClick = { actions.toggleStar(current) },
            ),
            Action(AppSymbol.EDIT, "编辑", onClick = { actions.edit(current) }),
            Action(AppSymbol.DELETE, "删除", onClick = { actions.trash(current) }),
            Action(AppSymbol.INFO, "信息", onClick = { actions.showInfo(current) }),
          ))
      }
    }
  }
  // The sheet is composed after the Box so it sits above the pager; dismissing it clears the
  // shared flag.
  if (showMenu)
    XPhotosSheet(
      "更多",
      { showMenu = false },
    ) { InsetPanel { ViewerOpenExternalOption(showMenuState, actions, current) } }
}

@Composable
internal fun ViewerMedia(item: Gallery.Item, isCurrent: Boolean, preview: suspend () -> Bitmap?, onClick: () -> Unit) {
  // Non-video items go to ZoomablePhoto and return early; everything after this handles video.
  if (!item.video()) {
    ZoomablePhoto(item.uri().toString(), item.name(), isCurrent, preview, onClick)
    return
  }
  val uri = item.uri()
  // Both flags are keyed on uri and isCurrent, so swiping away resets them, which unmounts the
  // player and runs onRelease.
  var showVideoView by remember(uri, isCurrent) { mutableStateOf(false) }
  var isVideoPlaying by remember(uri, isCurrent) { mutableStateOf(false) }
  // A tap anywhere on the page toggles the bars, with no ripple.
  Box(Modifier.fillMaxSize().clickable(indication = null, interactionSource = null, onClick = onClick), contentAlignment = Alignment.Center) {
    // 1. 视频层：仅在手动触发播放后挂载
    if (showVideoView) {
      // The factory runs once per mount; onError clears both flags, which removes the view and
      // brings back the preview and the play button.
      AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
          VideoPlaybackView(
            context = context,
            uri = item.uri(),
            onFrame = { isVideoPlaying = true },
            onError = { isVideoPlaying = false; showVideoView = false },
          )
        },
        onRelease = { it.release() },
      )
    }

    // 2. 预览图层：当视频未播放时显示
    if (!isVideoPlaying) {
      // The still preview stays over the video view until onFrame fires, hiding the blank frame
      // while it loads.
      BitmapPreview(uri, item.name(), Modifier.fillMaxSize().background(Color.Black), ContentScale.Fit, Color.Black, preview)
    }

    // The button shows only on the current page and only before the view is mounted; onError
    // brings it back.
    if (isCurrent && !showVideoView) {
      // Setting the flag mounts the AndroidView above on the next composition.
      FilledTonalButton({ showVideoView = true }, content = { ViewerPlayLabel() })
    }
  }
}

/**
 * Shows six fixed metadata rows under a header with a back action.
 */
@Composable
fun MediaInfoScreen(item: Gallery.Item, back: () -> Unit) {
  val rows =
    listOf(
      "名称" to item.name(),
      "拍摄时间" to item.time().format(dateFormat),
      "来源" to Gallery.SOURCES[item.source()],
      "路径" to item.path(),
      "尺寸" to "${item.width()} × ${item.height()}",
      "大小" to formatBytes(item.bytes()),
    )
  Column(Modifier.fillMaxSize()) {
    Header("照片信息", back)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
      rows.forEach { (label, value) ->
        Row(
          Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
          // An empty value is shown as a dash; the value column gets twice the width of the label
          // column.
          Text(value.ifEmpty { "—" }, Modifier.weight(2f))
        }
        HorizontalDivider()
      }
    }
  }
}
