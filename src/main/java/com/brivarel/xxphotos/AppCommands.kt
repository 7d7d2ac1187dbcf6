package com.brivarel.xxphotos

import com.brivarel.xxphotos.media.AlbumDestination
import com.brivarel.xxphotos.media.Gallery
import com.brivarel.xxphotos.media.MediaAlbum

/**
 * The activity's actions, handed to the screens. Each one asks the system, the model or another app.
 */
class AppCommands(
    val requestMedia: (Boolean) -> Unit,
    val refresh: () -> Unit,
    val createAlbum: (String) -> Unit,
    val mergeAlbums: (List<MediaAlbum>, String, MediaAlbum?) -> Unit,
    val deleteAlbums: (List<MediaAlbum>) -> Unit,
    val renameAlbum: (MediaAlbum, String) -> Unit,
    val share: (List<Gallery.Item>) -> Unit,
    val shareFeedback: (String) -> Unit,
    val toggleStar: (List<Gallery.Item>) -> Unit,
    val move: (List<Gallery.Item>, AlbumDestination?) -> Unit,
    val moveToNewAlbum: (List<Gallery.Item>, AlbumDestination?) -> Unit,
    val trash: (List<Gallery.Item>, Boolean) -> Unit,
    val restore: (Gallery.Item) -> Unit,
    val edit: (Gallery.Item) -> Unit,
    val openExternal: (Gallery.Item) -> Unit,
)
