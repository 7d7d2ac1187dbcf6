package com.brivarel.xxphotos

import com.brivarel.xxphotos.design.AppPalette

/**
 * Display choices and starred media, persisted by GalleryViewModel in the "gallery" preferences.
 */
data class GalleryPreferences(
    val dark: Boolean,
    val columns: Int,
    val starredMedia: Set<String>,
    val palette: AppPalette,
)
