/*
 * Renders one pager page by looking up the item at that index, marking whether the pager has
 * settled on it, and giving ViewerMedia a preview loader and a controls toggle.
 */
package com.brivarel.xxphotos.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brivarel.xxphotos.media.Gallery

private class ViewerPagerPage(
	private val items: List<Gallery.Item>,
	private val pager: PagerState,
	private val preview: suspend (Gallery.Item) -> Bitmap?,
	private val controlsVisible: MutableState<Boolean>,
) {
	@Composable
	operator fun PagerScope.invoke(page: Int) {
		val item = items[page]
		// True only for the page the pager rests on, not for pages passed while swiping.
		val settled = page == pager.settledPage
		// Remembered per preview and item, so recompositions reuse the same lambda.
		val loadPreview: suspend () -> Bitmap? = remember(preview, item) { { preview(item) } }
		val toggleControls: () -> Unit = remember(controlsVisible) { { controlsVisible.value = !controlsVisible.value } }
		ViewerMedia(item, settled, loadPreview, toggleControls)
	}
}
