/*
 * Value type pairing a tab key with its name; equality compares both.
 */
package com.brivarel.xxphotos.collections

internal data class AlbumTab(val key: String, val name: String)
