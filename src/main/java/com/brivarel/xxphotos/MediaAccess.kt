/*
 * Five boolean inputs, with three flags derived from them.
 */
package com.brivarel.xxphotos

data class MediaAccess(
    val legacy: Boolean, val images: Boolean, val videos: Boolean, val selected: Boolean, val picked: Boolean,
) {
    val library = legacy || images || videos || selected
    val limited = selected && (!images || !videos)
    /**
     * && binds tighter than ||, so this means legacy, or both images and videos.
     */
    val fullLibrary = legacy || images && videos
}
