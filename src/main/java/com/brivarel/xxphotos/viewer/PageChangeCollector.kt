/*
 * Turns each emitted page index into its gallery item and hands it to the page-changed callback.
 */
package com.brivarel.xxphotos.viewer

import androidx.compose.runtime.State
import com.brivarel.xxphotos.media.Gallery
import kotlinx.coroutines.flow.FlowCollector

private class PageChangeCollector(
	private val currentItems: State<List<Gallery.Item>>,
	private val pageChanged: State<(Gallery.Item) -> Unit>,
) : FlowCollector<Int> {
	override suspend fun emit(value: Int) {
		// Both States are read on every emission, so the latest list and callback apply; indexes
		// outside the list are ignored.
		currentItems.value.getOrNull(value)?.let { pageChanged.value(it) }
	}
}
