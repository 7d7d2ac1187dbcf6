/*
 * Bundles the viewer's callbacks: one to go back and six that act on a given gallery item.
 */
package com.brivarel.xxphotos.viewer

import com.brivarel.xxphotos.media.Gallery

data class ViewerActions(
    val back: () -> Unit,
    val showInfo: (Gallery.Item) -> Unit,
    val share: (Gallery.Item) -> Unit,
    val toggleStar: (Gallery.Item) -> Unit,
    val edit: (Gallery.Item) -> Unit,
    val trash: (Gallery.Item) -> Unit,
    val openExternal: (Gallery.Item) -> Unit
)
