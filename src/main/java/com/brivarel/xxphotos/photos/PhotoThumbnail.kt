/*
 * Loads a photo's thumbnail bitmap by calling the given suspending loader.
 */
package com.brivarel.xxphotos.photos

import android.graphics.Bitmap
import com.brivarel.xxphotos.media.Gallery

private suspend fun loadPhotoThumbnail(
    thumbnail: suspend (Gallery.Item) -> Bitmap,
    photo: Gallery.Item
): Bitmap {
    return thumbnail(photo)
}
