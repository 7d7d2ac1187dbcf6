/*
 * Defines gallery filter kinds with display labels and tests each item against them.
 */
package com.brivarel.xxphotos.photos

import com.brivarel.xxphotos.media.Gallery

internal enum class MediaType(val label: String) {
    ALL("全部"),
    PHOTO("照片"),
    VIDEO("视频"),
    SCREENSHOT("截图");

    fun matches(item: Gallery.Item): Boolean {
        return when (this) {
            ALL -> true
            // A screenshot never counts as PHOTO, even though it is not a video.
            PHOTO -> !item.video() && !item.screenshot()
            VIDEO -> item.video()
            SCREENSHOT -> item.screenshot()
        }
    }
}
