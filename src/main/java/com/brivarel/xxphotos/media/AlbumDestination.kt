package com.brivarel.xxphotos.media

// Where an album goes: [volume] is a MediaStore volume name, [path] a relative directory path.
data class AlbumDestination(val volume: String, val path: String)
