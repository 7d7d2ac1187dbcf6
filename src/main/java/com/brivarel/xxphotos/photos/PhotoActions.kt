/*
 * Groups photo callbacks: open takes one item with a list; the other three take item lists.
 */
package com.brivarel.xxphotos.photos

import com.brivarel.xxphotos.media.Gallery

data class PhotoActions(
    val open: (Gallery.Item, List<Gallery.Item>) -> Unit,
    val toggleStar: (List<Gallery.Item>) -> Unit,
    val move: (List<Gallery.Item>) -> Unit,
    val trash: (List<Gallery.Item>) -> Unit
)
