package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.Gallery

/**
 * The indexed library. The no-argument state is the one without media access.
 */
data class LibraryState(
    val items: List<Gallery.Item> = emptyList(),
    val albumIds: Set<String> = emptySet(),
    val hasAccess: Boolean = false,
    val loading: Boolean = false,
    val limited: Boolean = false,
    val failed: Boolean = false,
)
