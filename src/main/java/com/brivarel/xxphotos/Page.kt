/*
 * Nine page constants; their declaration order fixes each ordinal.
 */
package com.brivarel.xxphotos

internal enum class Page {
    PHOTOS,
    COLLECTIONS,
    ALBUM,
    OPTIMIZE,
    TRASH,
    SETTINGS,
    ABOUT,
    VIEWER,
    INFO,
}
