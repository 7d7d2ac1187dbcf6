package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.Gallery

/**
 * Suspends, so it must be called from a coroutine; requests size 360. Videos take the system
 * thumbnail, since ImageDecoder reads images only.
 */
internal suspend fun previewItem(model: GalleryViewModel, item: Gallery.Item) =
    model.media.preview(item, 360, item.video())
