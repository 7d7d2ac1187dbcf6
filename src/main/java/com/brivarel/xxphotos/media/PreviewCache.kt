package com.brivarel.xxphotos.media

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache

// Previews keyed by (uri, pixels), bounded by bitmap bytes: an eighth of the app's heap.
internal class PreviewCache : LruCache<Pair<Uri, Int>, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
    override fun sizeOf(key: Pair<Uri, Int>, value: Bitmap) = value.byteCount
}
