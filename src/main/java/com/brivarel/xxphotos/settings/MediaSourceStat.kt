/*
 * Pairs a source label with an item count and a byte total.
 */
package com.brivarel.xxphotos.settings

data class MediaSourceStat(
    val label: String,
    val count: Int,
    val bytes: Long
)
