/*
 * Pairs a gallery item with an optional reference item, which defaults to null.
 */
package com.brivarel.xxphotos.optimize

import com.brivarel.xxphotos.media.Gallery

data class Finding(val item: Gallery.Item, val reference: Gallery.Item? = null)
