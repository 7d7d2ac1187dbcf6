package com.brivarel.xxphotos.collections

data class AlbumTab(val key: String, val name: String)
