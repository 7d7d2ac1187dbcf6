package com.brivarel.xxphotos.media

// An album is a folder; [id] is "volume:path".
data class MediaAlbum(
    val id: String,
    val name: String,
    val path: String,
    val items: List<Gallery.Item>
) {
    // The same album placed under a new name: only the leaf changes, the volume and parent don't.
    fun renamedPath(name: String): String? {
        val parent = path.trimEnd(*charArrayOf()).substringBeforeLast('/', "")
        return if (parent.isNotEmpty()) "$parent/$name/" else null
    }

    val volume: String get() = id.substringBefore(':')
    val count: Int get() = items.size
    // The first item, as in the top-left cell of an album card.
    val cover: Gallery.Item? get() = items.firstOrNull()
}
