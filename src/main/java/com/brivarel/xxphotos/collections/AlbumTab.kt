package com.brivarel.xxphotos.collections

/**
 * Private to this file, so only code here can construct it.
 */
private data class AlbumTab(val key: String, val name: String)
